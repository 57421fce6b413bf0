package br.com.evdenia.conexao;

import br.com.evdenia.log.ServerLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on port 4550 and starts a tipo 1 Servidor session for each accepted connection, with a
 * 2000 ms read timeout that drives that session's retry count. An IOException from the listener is
 * logged and ends the thread.
 */
public class ServidorSuporte extends Thread {
	
	public static String phoneStatus = "";
	
	public void run(){		
		try{
			ServerSocket server = new ServerSocket(4550);
			while (true) {
				Socket conexao = server.accept();
				conexao.setSoTimeout(2000);
				Thread t = new Servidor(conexao, 1);
				t.start();
			}
		} catch(IOException e){
			ServerLog.write("Falha no servidor do aplicativo de suporte.: " + e);
		}
	}
}
