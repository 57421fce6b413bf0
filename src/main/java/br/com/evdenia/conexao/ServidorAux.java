/*
 * Serves support connections that send plain JSON lines, without the hex and MD5 framing Servidor
 * uses. Each session is registered in Servidor.LISTASUPORTE, so it shares that registry and
 * Servidor's removal logic. "ping" is accepted and given no reply, while other commands or bad
 * JSON get an error line on the same socket.
 */
package br.com.evdenia.conexao;

import br.com.evdenia.log.ServerLog;
import br.com.evdenia.model.Config;
import br.com.evdenia.model.Suporte;
import br.com.evdenia.requisicao.Solicitacao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class ServidorAux extends Thread {

	/**
	 * Attached to the socket and added to the shared list by the constructor, before run starts.
	 */
	private Suporte suporte= new Suporte();
	public static Config CONFIG = new Config();

	public ServidorAux(Socket conexao) {
		this.suporte.setSocket(conexao);
		Servidor.LISTASUPORTE.add(this.suporte);
	}

	public static void remove(Suporte suporte) {
		Servidor.remove(suporte);
	}

	public void run() {
		BufferedReader entrada;
		try{
			entrada = new BufferedReader(new InputStreamReader(this.suporte.getSocket().getInputStream(), "UTF-8"));
			String msg = "";

			try {
				// Any read error, including a timeout, ends the session at once; unlike Servidor
				// there is no retry count.
				msg = entrada.readLine();
			} catch (Exception e) {
				msg = null;
			}

			while (msg != null) {
				if (msg.length() > 0) {
					this.processar(msg);
				}
				try {
					msg = entrada.readLine();
				} catch (Exception e) {
					msg = null;
				}
			}
			remove(this.suporte);
		} catch (IOException e) {
			ServerLog.write("Falha na Conexao... .. . IOException: " + e);
			remove(this.suporte);
		}
	}

	/**
	 * Starts one thread per listed support session, each writing msg to that session's output
	 * stream without a line terminator. The method returns without waiting for those writes, and
	 * exceptions inside the threads are not caught by this loop.
	 */
	public void sendToAll(String msg) throws IOException {
		for (int i = 0; i < Servidor.LISTASUPORTE.size(); i++) {
			try {
				Suporte c = Servidor.LISTASUPORTE.get(i);
				new Thread() {
					public void run() {
						PrintStream out = new PrintStream(c.getOut());
						out.print(msg);
					}
				}.start();
			} catch (Exception e) {
				ServerLog.write("Servidor: sendToAll. " + e.getMessage());
			}
		}
	}
	
	private void processar(String linha){
		Solicitacao solicitacao = new Solicitacao();
		
		try {
			JSONObject json = new JSONObject(linha);
			
			if(!json.has("comando")){				
				solicitacao.setRequisicao("comando");
				solicitacao.setMensagem("Chave de comando não encontrada");
				suporte.getOut().println(solicitacao.getJSON().toString());
			}
			else{
				String comando = json.getString("comando");				
				// Accepted without any reply.
				if(comando.equals("ping")){
					
				}				
				else{
					this.comandoInexistente();
				}				
			}
			
		} catch (JSONException e) {
			solicitacao.setRequisicao("comando");
			solicitacao.setMensagem("JSON de comando invalido.\n" + e.getMessage());
			suporte.getOut().println(solicitacao.getJSON().toString());
		}
	}
	
	private void comandoInexistente(){
		Solicitacao solicitacao = new Solicitacao();
		solicitacao.setRequisicao("comando");
		solicitacao.setMensagem("O comando informado não existe.");
		this.suporte.getOut().println(solicitacao.getJSON().toString());
		ServerLog.write(solicitacao.getJSON().toString());
	}

}
