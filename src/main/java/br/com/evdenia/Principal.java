package br.com.evdenia;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.conexao.ServidorMensagens;
import br.com.evdenia.conexao.ServidorMonitor;
import br.com.evdenia.conexao.ServidorSuporte;
import br.com.evdenia.conexao.ServidorTelefone;
import br.com.evdenia.log.ServerLog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Starts the server: reads config.json from the working directory, starts the support, phone,
 * messages and monitor threads, then accepts the attendants' connections.
 */
public class Principal {

	public static void main(String[] args) throws IOException {
		File arquivo = new File("config.json");
		if (arquivo.exists()) {
			JSONObject config = new JSONObject(new String(Files.readAllBytes(arquivo.toPath()), "UTF-8"));
			Servidor.CONFIG.setPorta(config.optInt("porta", Servidor.CONFIG.getPorta()));
			Servidor.CONFIG.setWebservice(config.optString("webservice", Servidor.CONFIG.getWebservice()));
			Servidor.CONFIG.setBackupServer(config.optString("backupServer", Servidor.CONFIG.getBackupServer()));
			Servidor.CONFIG.setPhoneServer(config.optString("phoneServer", Servidor.CONFIG.getPhoneServer()));
			ServerLog.gravarLog = config.optBoolean("gravarLog", ServerLog.gravarLog);
		}
		new ServidorSuporte().start();
		new ServidorTelefone().start();
		new ServidorMensagens().start();
		new ServidorMonitor().start();
		ServerSocket server = new ServerSocket(Servidor.CONFIG.getPorta());
		while (true) {
			new Servidor(server.accept(), 0).start();
		}
	}
}
