/*
 * Loads stored offline messages from messages.json in the working directory into
 * Servidor.LISTAMENSAGEMOFF, then calls CmdUsuarios.mensagensoff once a second for as long as the
 * thread lives. A missing or unreadable file or invalid JSON is ignored and the loop still starts,
 * and a whitespace-only file adds nothing.
 */
package br.com.evdenia.conexao;

import br.com.evdenia.comandos.CmdUsuarios;
import br.com.evdenia.log.ServerLog;
import br.com.evdenia.model.Mensagem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;

public class ServidorMensagens extends Thread {
		
	public static String arquivoMensagens = System.getProperty("user.dir") + "/messages.json";
	
	public void run(){
		CmdUsuarios usuarios = new CmdUsuarios(null, null);
		try{
			File arquivo = new File(arquivoMensagens);
			InputStreamReader fin = new InputStreamReader(new FileInputStream(arquivo), "UTF-8");
			StringBuilder builder = new StringBuilder();
			int ch;
			while((ch = fin.read()) != -1){
				builder.append((char) ch); 
			}
			fin.close();
			String jsonData = builder.toString().trim();
			if(jsonData.length() > 0){
				JSONArray mensagens = new JSONArray(builder.toString());				
				for (int i = 0; i < mensagens.length(); i++) {
					Mensagem m = new Mensagem();
					// Each entry is added as soon as it is read, so the entries parsed before a
					// failing one stay in the list.
					m.loadJSON(mensagens.getJSONObject(i));
					Servidor.LISTAMENSAGEMOFF.add(m);
				}
			}			
		}catch(IOException | JSONException e){
			
		}
		while (true) {
			try {
				usuarios.mensagensoff();
				sleep(1000);
			} catch (Exception e) {
				// A failure is logged and followed by a one-second pause so the loop keeps
				// running.
				ServerLog.write("Falha no quadro telefone." + e.getMessage());
				try {
					sleep(1000);
				} catch (Exception e2) {
				}
			}
		}
	}
}
