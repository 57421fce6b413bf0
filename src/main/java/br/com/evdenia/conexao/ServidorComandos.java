/*
 * Runs one server-side action, described by a string array, on its own thread after a one-second
 * delay. comando[0] selects it: "waiting" lists pending atendimentos and "close" closes a
 * connection, while other values do nothing. Both actions go through CmdAtendimentos as a Cliente
 * with id -1 and a request whose usuario is -1.
 */
package br.com.evdenia.conexao;

import br.com.evdenia.comandos.CmdAtendimentos;
import br.com.evdenia.log.ServerLog;
import br.com.evdenia.model.Cliente;

import org.json.JSONObject;

public class ServidorComandos extends Thread {

	private String[] comando;

	public ServidorComandos(String[] comando) {
		this.comando = comando;
	}

	private void close(String id, String hora) {
		try {
			JSONObject json = new JSONObject();
			json.put("usuario", -1);
			Cliente c = new Cliente();
			c.setId(-1);
			CmdAtendimentos cmdatendimentos = new CmdAtendimentos(c, json);
			cmdatendimentos.fechar_conexao(id, hora);
		} catch (Exception e) {
			ServerLog.write("Servidor comandos: close. Mensagem:" + e.getMessage());
		}
	}

	@SuppressWarnings("unused")
	private void pendentes() {
		try {
			JSONObject json = new JSONObject();
			json.put("usuario", -1);
			Cliente c = new Cliente();
			c.setId(-1);
			CmdAtendimentos cmdatendimentos = new CmdAtendimentos(c, json);
			cmdatendimentos.listarPendentes(true);
		} catch (Exception e) {
			ServerLog.write("Servidor comandos: pendentes. Mensagem:" + e.getMessage());
		}
	}

	@SuppressWarnings("unused")
	public void run() {
		try {
			sleep(1000);
		} catch (InterruptedException e) {
		}

		if (comando[0].equals("waiting")) {
			this.pendentes();
		} else if (comando[0].equals("close")) {
			// "close" needs four entries, with the id in [3] and the time built from [1] and [2]
			// joined by a space: {"close","a","b","7"} calls close("7", "a b").
			this.close(comando[3], comando[1] + " " + comando[2]);
		}
	}

}
