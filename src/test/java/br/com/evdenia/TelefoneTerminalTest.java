/*
 * Checks phone status pushes and terminal commands against a logged-in attendant. The phone test
 * writes ligacoes.json in the working directory and expects its calls to be pushed to ana without
 * a request and then returned again on listar. The terminal test checks permissions and argument
 * errors, then that terminal lines sent by ana produce pushes on bruno's connection.
 */
package br.com.evdenia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

public class TelefoneTerminalTest {

	/**
	 * Written by the phone test and deleted after every test, so calls written here do not show up
	 * in later runs.
	 */
	private final File ligacoes = new File("ligacoes.json");

	@After
	public void apagarLigacoes() {
		ligacoes.delete();
	}

	@Test
	public void telefoneListarEBroadcast() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500)) {
			ana.login("ana");
			// The file is written only after login, and the next check expects the calls to arrive
			// unasked.
			Files.write(ligacoes.toPath(), "[{\"ramal\":\"201\",\"numero\":\"1133334444\"}]".getBytes("UTF-8"));
			JSONArray chamadas = ana.esperar("TELEFONE", "PHONESTATUS").getJSONArray("consulta");
			assertEquals("1133334444", chamadas.getJSONObject(0).getString("numero"));
			ana.enviar("{comando:telefone,operacao:listar}");
			// Listing on request must return exactly the list that was pushed.
			assertEquals(chamadas.toString(), ana.esperar("TELEFONE", "PHONESTATUS").getJSONArray("consulta").toString());
			ana.enviar("{comando:telefone,operacao:discar}");
			// discar is not a phone operation, so it gets the invalid-format error.
			ana.esperar("ERRO", "Comando no formado inválido.");
		}
	}

	@Test
	public void terminalWaitingEClose() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500); ClienteProtocolo bruno = new ClienteProtocolo(4500)) {
			ana.login("ana");
			bruno.login("bruno");
			bruno.enviar("{comando:terminal,operacao:executar,linha:waiting}");
			// bruno lacks the terminal permission, as UsuariosTest also asserts.
			bruno.esperar("NOTIFICACAO", "Você não tem permissão");
			ana.enviar("{comando:terminal,operacao:executar}");
			ana.esperar("ERRO", "É necessário informar a linha.");

			ana.enviar("{comando:terminal,operacao:executar,linha:waiting}");
			// The waiting line makes bruno, not the sender ana, receive his pending attendances.
			bruno.esperar("ATENDIMENTOS", "PENDENTES");
			ana.enviar("{comando:terminal,operacao:executar,linha:'close 2026-12-17 10:30:00 18'}");
			// The close line makes bruno receive a finish notice.
			bruno.esperar("ATENDIMENTOS", "FINALIZAR");
		}
	}
}
