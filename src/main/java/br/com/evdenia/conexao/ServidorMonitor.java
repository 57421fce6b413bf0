package br.com.evdenia.conexao;

import br.com.evdenia.log.ServerLog;
import br.com.evdenia.model.Cliente;

import java.util.Date;

/**
 * Every 5 seconds, disconnects each listed client whose datarecepcao lies more than 300000 ms (5
 * minutes) in the past. Errors are logged and the loop continues.
 */
public class ServidorMonitor extends Thread {
	public void run() {
		while (true) {
			try {
				if (Servidor.LISTACLIENTES.size() > 0) {
					for (int i = 0; i < Servidor.LISTACLIENTES.size(); i++) {
						Cliente c = Servidor.LISTACLIENTES.get(i);
						Date agora = new Date();
						long dif = agora.getTime() - c.getDatarecepcao().getTime();
						if(dif > 300000){
							Servidor.disconnect(c);
						}						
					}
				}
				sleep(5000);
			} catch (Exception e) {
				ServerLog.write("Falha ao checar desconexoes." + e.getMessage());
			}
		}
	}
}
