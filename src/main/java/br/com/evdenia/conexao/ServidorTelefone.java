/*
 * Polls the phone server's call list every three seconds on its own thread. When the returned text
 * differs from the last one seen, it wraps the text in a TELEFONE/PHONESTATUS ConsultaLista and
 * pushes it to every listed client whose login flag is set, using one short-lived thread per
 * client. Each outgoing message is its UTF-8 bytes in hex, followed by Servidor.hash of that hex,
 * written as one line. The static phoneStatus holds the last payload and is shared by the
 * constructor and the poller, and a failed fetch reuses it so nothing is sent again.
 */
package br.com.evdenia.conexao;

import br.com.evdenia.log.ServerLog;
import br.com.evdenia.model.Cliente;
import br.com.evdenia.requisicao.ConsultaLista;
import br.com.evdenia.webservice.WebService;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.NameValuePair;
import org.json.JSONArray;

public class ServidorTelefone extends Thread {
	
	/**
	 * Last payload received. The comparison in run only broadcasts when a new result differs from
	 * this value.
	 */
	public static String phoneStatus = "";
	
	public ServidorTelefone() {
		// Reset on construction, so the first poll that returns anything other than an empty
		// string is broadcast.
		phoneStatus = "";
	}
	
	/**
	 * Does nothing when the socket is null (logged as a removal) or closed, and sends only when
	 * the user name is non-empty. For "ok" the line is "6f6b" followed by the hash. Exceptions are
	 * logged, never rethrown.
	 */
	public static void send(Cliente c, String message) {
		try {
			if ( c.getSocket() == null ) {
				ServerLog.write("Cliente inválido removido.");
				return;
			}
			if ( c.getSocket().isClosed() ) {
				return;
			}
			ServerLog.write_data(c.getUsuario(), "=>" + message);
			
			if (c.getUsuario().length() > 0) {
				byte[] dados = message.getBytes("UTF-8");
				String envio = Hex.encodeHexString(dados);
				
				// The hash is taken over the hex text, not over the raw message.
				envio += Servidor.hash(envio);
				
				PrintStream enviar = c.getOut();
				
				enviar.println(envio);
			}
			
		} catch (Exception e) {
			ServerLog.write(e.getMessage());
		}
	}
	
	@Override
	public void run() {
		
        WebService service = new WebService();
        service.setTimeout(5);
        while ( true ) {
	        try {
	        	List<NameValuePair> params = new ArrayList<>(1);
				String resultado = "";
				try {
					resultado = service.postFileContent(true, Servidor.CONFIG.getPhoneServer() + "index.php/ligacoes/listar", params);
				} catch (Exception e) {
					ServerLog.write("Falha ao buscar ligações: " + e.getMessage());
					// Falling back to the stored payload makes the comparison below equal, so a
					// failed fetch never triggers a broadcast.
					resultado = ServidorTelefone.phoneStatus;
				}
				
				if (!resultado.equals(ServidorTelefone.phoneStatus)) {
					ServidorTelefone.phoneStatus = resultado;
					ConsultaLista consulta = new ConsultaLista();
					consulta.setRequisicao("TELEFONE");
					consulta.setOperacao("PHONESTATUS");
					// phoneStatus is already updated here, so a payload that fails to parse as a
					// JSON array is not attempted again until the server returns something
					// different.
					consulta.setConsulta(new JSONArray(resultado));
					
					for (int i = 0; i < Servidor.LISTACLIENTES.size(); i++) {
						Cliente cliente = Servidor.LISTACLIENTES.get(i);
						// Both cliente and dados are effectively final, so the anonymous thread
						// can capture them.
						String dados = consulta.getJSON().toString();
				        // Sending on separate threads keeps one slow client socket from delaying
				        // the loop or the other clients.
				        Thread t = new Thread() {
				            @Override
				            public void run() {
				            	if (cliente.getLogin()) {
				            		ServidorTelefone.send(cliente, dados);
				            	}
				            }
				        };
				        t.start();
					}
				}
				// The fixed three-second interval also applies after a failure, so errors cannot
				// turn the loop into a busy spin.
				Thread.sleep(3000);
	        } catch (Exception e) {
	        	ServerLog.write("Falha no quadro telefone." + e.getMessage());
	        	try {
					Thread.sleep(3000);
				} catch (Exception e1) {
				}
	        }
        }
	}
}
