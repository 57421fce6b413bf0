/*
 * Covers login and the attendants board: a rejected and an accepted login, online flags as
 * connections come and go, the clear operation, relogin and error replies. The board arrives as
 * USUARIOS QUADRO messages, and the helper below picks one attendant out of it by user name. One
 * test puts a fake logged-in Cliente straight into Servidor.LISTACLIENTES to check that clear
 * removes it. The other resets a socket to check that a dropped connection goes offline.
 */
package br.com.evdenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.model.Cliente;

import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UsuariosTest {

	/**
	 * Linear search of the board's consulta array by user name. It gives null when the name is
	 * absent, so a caller that reads a field from it fails with a NullPointerException.
	 */
	private static JSONObject atendente(JSONObject quadro, String usuario) {
		JSONArray lista = quadro.getJSONArray("consulta");
		for (int i = 0; i < lista.length(); i++) {
			if (lista.getJSONObject(i).getString("usuario").equals(usuario)) {
				return lista.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void loginSenhaErradaReloginClearEQuadro() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500)) {
			ana.enviar("{comando:usuarios,operacao:login,usuario:ana,senha:errada}");
			ana.esperar("NOTIFICACAO", "Usuário ou senha inválidos.");
			// A rejected login must leave the client's login flag false.
			assertFalse(ana.cliente().getLogin());

			ana.enviar("{comando:usuarios,operacao:login,usuario:ana,senha:ana123,ramal:'299',versao:'2.1'}");
			// The accepted login carries ramal and versao; ana's id is expected to be 1.
			assertEquals(1, ana.esperar("USUARIOS", "LOGIN").getJSONObject("consulta").getInt("id"));
			JSONObject eu = atendente(ana.esperar("USUARIOS", "QUADRO"), "ana");
			assertTrue(eu.getBoolean("online"));
			// The extension sent at login, 299, must appear on the board.
			assertEquals("299", eu.getString("ramal"));
			assertTrue(ana.cliente().getPermissoes().terminal);

			// A client whose socket is closed still counts as online until clear drops it.
			Cliente antigo = new Cliente();
			Socket fechado = new Socket();
			fechado.close();
			antigo.setSocket(fechado);
			// Id 3 is what makes carla appear online on the board below, although carla never logs
			// in.
			antigo.setId(3);
			antigo.setLogin(true);
			Servidor.LISTACLIENTES.add(antigo);

			try (ClienteProtocolo bruno = new ClienteProtocolo(4500)) {
				bruno.login("bruno");
				// bruno is logged in without the terminal permission that ana has.
				assertFalse(bruno.cliente().getPermissoes().terminal);
				JSONObject quadro = ana.esperar("USUARIOS", "QUADRO");
				assertTrue(atendente(quadro, "bruno").getBoolean("online"));
				assertTrue(atendente(quadro, "carla").getBoolean("online"));

				ana.enviar("{comando:usuarios,operacao:clear}");
				// After clear, the board must show carla offline and the fake client must be gone
				// from the server's list.
				assertFalse(atendente(ana.esperar("USUARIOS", "QUADRO"), "carla").getBoolean("online"));
				assertFalse(Servidor.LISTACLIENTES.contains(antigo));
			}
			// Closing bruno's connection must push a board with him offline.
			assertFalse(atendente(ana.esperar("USUARIOS", "QUADRO"), "bruno").getBoolean("online"));

			ana.enviar("{comando:usuarios,operacao:relogin,usuario:ana,senha:ana123}");
			ana.esperar("USUARIOS", "LOGIN");
			ana.enviar("{comando:usuarios,operacao:login,usuario:ana}");
			// login without senha is refused even though this connection is already logged in.
			ana.esperar("ERRO", "É necessário informar a senha.");
			ana.enviar("{comando:usuarios,operacao:sair}");
			// sair is not a users operation, so it gets the invalid-format error.
			ana.esperar("ERRO", "Comando no formado inválido.");
		}
	}

	@Test
	public void conexaoDerrubadaSaiDoQuadro() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500)) {
			ana.login("ana");
			try (ClienteProtocolo carla = new ClienteProtocolo(4500)) {
				carla.login("carla");
				carla.esperar("USUARIOS", "QUADRO");
				// Boards sent before carla's login was counted may still be queued, so the loop
				// reads boards until one shows her online.
				while (!atendente(ana.esperar("USUARIOS", "QUADRO"), "carla").getBoolean("online")) {
				}
				// Reset, not closed: the server's reads fail instead of ending.
				carla.socket.setSoLinger(true, 0);
			}
			// The same loop in reverse: it ends when a board shows carla offline after the reset.
			while (atendente(ana.esperar("USUARIOS", "QUADRO"), "carla").getBoolean("online")) {
			}
		}
	}
}
