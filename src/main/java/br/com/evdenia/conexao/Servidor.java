/*
 * Accepts one socket per thread and turns it into a session. The constructor registers the
 * connection in a shared static list as either a client (tipo 0) or a support peer (tipo 1). run
 * then reads newline-delimited frames, checks each one against its trailing MD5, decodes the hex
 * payload to UTF-8 JSON and hands it to processar or processar_suporte. Those methods route by the
 * "comando" key to Cmd* handler objects, which are given the session and reply through
 * CmdPadrao.send. The static lists, board and Locked flag are shared by every session and by the
 * monitor threads, and at end of stream or after repeated read failures the session removes itself
 * from its list.
 */
package br.com.evdenia.conexao;

import br.com.evdenia.comandos.CmdAgenda;
import br.com.evdenia.comandos.CmdAtendimentos;
import br.com.evdenia.comandos.CmdBackup;
import br.com.evdenia.comandos.CmdFabrica;
import br.com.evdenia.comandos.CmdLogin;
import br.com.evdenia.comandos.CmdPadrao;
import br.com.evdenia.comandos.CmdPing;
import br.com.evdenia.comandos.CmdSuporte;
import br.com.evdenia.comandos.CmdSuporteGateway;
import br.com.evdenia.comandos.CmdSuporteInterno;
import br.com.evdenia.comandos.CmdTelefone;
import br.com.evdenia.comandos.CmdTerminal;
import br.com.evdenia.comandos.CmdUsuarios;
import br.com.evdenia.log.ServerLog;
import br.com.evdenia.model.Atendente;
import br.com.evdenia.model.Cliente;
import br.com.evdenia.model.Config;
import br.com.evdenia.model.Mensagem;
import br.com.evdenia.model.Quadro;
import br.com.evdenia.model.Suporte;
import br.com.evdenia.requisicao.Solicitacao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Servidor extends Thread {

	private Cliente cliente;
	private Suporte suporte;
	/**
	 * The synchronized wrapper makes each single get, add or remove atomic, but the index loops in
	 * this class do not lock the list across iterations.
	 */
	public static List<Cliente> LISTACLIENTES = Collections.synchronizedList(new ArrayList<Cliente>());
	public static List<Suporte> LISTASUPORTE = Collections.synchronizedList(new ArrayList<Suporte>());
	public static List<Atendente> LISTAATENDENTES = Collections.synchronizedList(new ArrayList<Atendente>());
	public static List<Mensagem> LISTAMENSAGEMOFF = Collections.synchronizedList(new ArrayList<Mensagem>());
	public static String quadroCache = "";
	public static Config CONFIG = new Config();
	public static Quadro quadro = new Quadro();
	/**
	 * When true, login and relogin requests skip the first branch of processar, so a client that
	 * is not logged in gets the invalidLogin reply instead.
	 */
	public static Boolean Locked = false;
	/**
	 * 0 means a client session and 1 a support session; it selects the branch in run and the reply
	 * socket in comandoInexistente.
	 */
	private int tipo = 0;

	/**
	 * Every new connection resets the shared board's start to -1 and its buffer to an empty array,
	 * then adds the new session object to the list matching tipo before the thread starts.
	 */
	public Servidor(Socket connection, int tipo) {
		this.tipo = tipo;
		Servidor.quadro.setInicio(-1L);
		Servidor.quadro.setBuffer(new JSONArray());
		if (tipo == 0) {
			this.cliente = new Cliente();
			this.cliente.setSocket(connection);
			this.cliente.setLogin(false);
			LISTACLIENTES.add(this.cliente);
		} else {
			this.suporte = new Suporte();
			this.suporte.setSocket(connection);
			LISTASUPORTE.add(this.suporte);
		}
	}

	/**
	 * Adds cliente only when no listed client has the same usuario; returns true when a match
	 * already exists and nothing was added, and false after adding.
	 */
	public boolean armazena(Cliente cliente) {
		for (int i = 0; i < LISTACLIENTES.size(); i++) {
			if (LISTACLIENTES.get(i).getUsuario().equals(cliente.getUsuario())) {
				return true;
			}
		}
		LISTACLIENTES.add(cliente);
		return false;
	}

	/**
	 * Scans from the end, so when several entries share an id the most recently added one wins;
	 * returns null when none matches.
	 */
	public static Cliente clienteById(int id) {
		for (int i = LISTACLIENTES.size() - 1; i >= 0; i--) {
			if (LISTACLIENTES.get(i).getId() == id) {
				return LISTACLIENTES.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Matches by socket equality, removes the given client and closes its socket; an exception is
	 * logged for that iteration and the loop continues. Being static synchronized, it runs one at
	 * a time with remove(Cliente) on the class lock.
	 */
	public static synchronized void disconnect(Cliente cliente){
		for (int i = 0; i < LISTACLIENTES.size(); i++) {
			try {
				Socket socket = cliente.getSocket();
				if(LISTACLIENTES.get(i).getSocket().equals(socket)){
					LISTACLIENTES.remove(cliente);
				}
				socket.close();
			} catch (Exception e) {
				ServerLog.write("Falha ao remover um cliente.");
			}
		}		
	}

	/**
	 * Matches by usuario rather than by socket. On every pass the extension is cleared and the
	 * board is refreshed through CmdUsuarios.quadro(false), whether or not that entry matched.
	 */
	public static synchronized void remove(Cliente cliente) {
		for (int i = 0; i < LISTACLIENTES.size(); i++) {
			try {
				if (LISTACLIENTES.get(i).getUsuario().equals(cliente.getUsuario())) {
					cliente.getSocket().close();
					LISTACLIENTES.remove(cliente);
				}
				cliente.setRamal("");
				CmdUsuarios usuarios = new CmdUsuarios(cliente, null);
				usuarios.quadro(false);
			} catch (Exception e) {
				ServerLog.write("Falha ao remover um cliente.");
			}
		}
	}

	/**
	 * Closes the socket first, then removes the entry with a matching usuario; ServidorAux also
	 * routes its removals here.
	 */
	public static void remove(Suporte suporte) {
		try {
			suporte.getSocket().close();
		} catch (IOException e) {
			ServerLog.write("Falha ao fechar a conexão de um cliente.");
		}
		for (int i = 0; i < LISTASUPORTE.size(); i++) {
			try {
				if (LISTASUPORTE.get(i).getUsuario().equals(suporte.getUsuario())) {
					LISTASUPORTE.remove(suporte);
				}
			} catch (Exception e) {
				ServerLog.write("Falha ao remover um cliente.");
			}
		}
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset. run compares it with the frame's last 32 characters, so senders must use lowercase
	 * digits. When it returns "", no frame can pass the check.
	 */
	public static String hash(String senha) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(senha.getBytes());

			byte[] digest = md.digest();

			StringBuffer sb = new StringBuffer();
			for (byte b : digest) {
				// Masking maps the signed byte to 0..255 so that -1 prints as "ff", and %02x pads
				// single digits, so 10 becomes "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * A frame is hex-encoded UTF-8 text followed by the MD5 of that hex text. For example, a
	 * 40-character line splits into 8 hex characters, which decode to 4 bytes, and a 32-character
	 * digest. A frame that fails the check becomes "" and is skipped rather than ending the
	 * session.
	 */
	public void run() {
		int retries = 0;
		if (tipo == 0) {
			BufferedReader entrada;
			String md5;
			try {
				entrada = new BufferedReader(new InputStreamReader(this.cliente.getSocket().getInputStream(), "UTF-8"));
				String msg = "";

				try {
					// Any exception on the first frame, such as a read timeout or a line shorter
					// than 32 characters, sets msg to null, so the loop never runs and the client
					// is removed.
					if ((msg = entrada.readLine()) != null) {
						retries = 0;
						md5 = msg.substring(msg.length() - 32);
						msg = msg.substring(0, msg.length() - 32);
						if (hash(msg).equals(md5)) {
							byte[] bytes = Hex.decodeHex(msg.toCharArray());
							msg = new String(bytes, "UTF8");
						} else {
							msg = "";
						}
					}
				} catch (Exception e) {
					msg = null;
					ServerLog.write(e.getMessage());
				}

				while (msg != null) {
					if (msg.length() > 0) {
						Date data = new Date();
						// Drops an identical repeat unless more than 3 whole seconds have passed.
						// The elapsed milliseconds are integer-divided, so 3999 ms gives 3 and is
						// dropped while 4000 ms gives 4 and is processed; the last message and its
						// time change only when processed.
						if (!this.cliente.getLastMessage().equals(msg) || ((data.getTime() - this.cliente.getLastMessageTime().getTime()) / 1000) > 3) {
							this.processar(msg);
							this.cliente.setLastMessage(msg);
							this.cliente.setLastMessageTime(data);
						}
					}

					try {
						try {
							msg = entrada.readLine();
							retries = 0;
						} catch (Exception e) {
							// Counts consecutive failures only, since each successful read resets
							// retries. Failures 1 to 49 pause 100 ms each, and the 50th sets msg
							// to null to end the session; meanwhile msg still holds the previous
							// decoded text, which goes through the digest check below.
							retries++;
							if (retries < 50) {
								try {
									sleep(100);
								} catch (InterruptedException e1) {
								}
							} else {
								msg = null;
							}
						}

						if (msg != null) {
							md5 = msg.substring(msg.length() - 32);
							msg = msg.substring(0, msg.length() - 32);
							if (hash(msg).equals(md5)) {
								byte[] bytes = Hex.decodeHex(msg.toCharArray());
								msg = new String(bytes, "UTF8");
							} else {
								msg = "";
							}
						}
					} catch (Exception e) {
						// Decoding failures such as a short line or bad hex yield "" so the loop
						// keeps reading instead of ending the session.
						msg = "";
					}
				}
				// Reached at end of stream or after 50 consecutive read failures.
				remove(this.cliente);
			} catch (IOException e) {
				ServerLog.write("Falha na Conexao... .. . IOException: " + e.getMessage());
				remove(this.cliente);
			}
		} else if (tipo == 1) {
			BufferedReader entrada;
			String md5;
			try {
				entrada = new BufferedReader(new InputStreamReader(this.suporte.getSocket().getInputStream(), "UTF-8"));
				String msg = "";

				try {
					if ((msg = entrada.readLine()) != null) {
						retries = 0;
						md5 = msg.substring(msg.length() - 32);
						msg = msg.substring(0, msg.length() - 32);
						if (hash(msg).equals(md5)) {
							byte[] bytes = Hex.decodeHex(msg.toCharArray());
							msg = new String(bytes, "UTF8");
						} else {
							msg = "";
						}
					}
				} catch (Exception e) {
					msg = null;
				}

				while (msg != null) {
					if (msg.length() > 0) {
						this.processar_suporte(msg);
					}
					try {
						try {
							msg = entrada.readLine();
							retries = 0;
						} catch (Exception e) {
							// With the 2000 ms socket timeout set by ServidorSuporte, a silent
							// support peer is dropped after about 49 × (2000 + 100) + 2000 ms,
							// roughly 105 seconds.
							retries++;
							if (retries < 50) {
								try {
									sleep(100);
								} catch (InterruptedException e1) {
								}
							} else {
								msg = null;
							}
						}

						if (msg != null) {
							md5 = msg.substring(msg.length() - 32);
							msg = msg.substring(0, msg.length() - 32);
							if (hash(msg).equals(md5)) {
								byte[] bytes = Hex.decodeHex(msg.toCharArray());
								msg = new String(bytes, "UTF8");
							} else {
								msg = "";
							}
						}
					} catch (Exception e) {
						msg = "";
					}
				}
				remove(this.suporte);
			} catch (IOException e) {
				ServerLog.write("Falha na Conexao... .c. . IOException: " + e);
				remove(this.suporte);
			}
		}
	}

	/**
	 * The order of the checks matters. Login and relogin (only while not Locked) and clear are
	 * served before authentication, and everything else needs getLogin() true or gets
	 * invalidLogin. optString gives "" for a missing "operacao", so no operation matches then. A
	 * JSONException from unparseable text or a non-string "comando" is answered with an error
	 * reply, not thrown.
	 */
	@SuppressWarnings("unused")
	private void processar(String linha) {
		Solicitacao solicitacao = new Solicitacao();

		try {

			JSONObject json = new JSONObject(linha);

			if (!json.has("comando")) {
				solicitacao.setRequisicao("comando");
				solicitacao.setMensagem("Chave de comando não encontrada");
				CmdPadrao.send(this.cliente, solicitacao.getJSON().toString());
			} else {
				
				String comando = json.getString("comando");
				String operacao = json.optString("operacao");
				
				if(comando.equals("usuarios") && !Servidor.Locked && (operacao.equals("login") || operacao.equals("relogin"))){
					CmdUsuarios cmdusuarios = new CmdUsuarios(this.cliente, json);
					cmdusuarios.process();
				}
				else if(comando.equals("usuarios") && operacao.equals("clear")){
					CmdUsuarios cmdusuarios = new CmdUsuarios(this.cliente, json);
					cmdusuarios.process();
				}
				else if (!this.cliente.getLogin()) {
					CmdLogin cmdlogin = new CmdLogin(this.cliente, json);
					cmdlogin.invalidLogin();
				} else {

					try {
						// A logging failure is ignored so it cannot stop dispatch.
						ServerLog.write_data(this.cliente.getUsuario(), "<=" + linha);
					} catch (Exception e) {
					}

					// Refreshes the idle timestamp that ServidorMonitor checks; requests handled
					// before login do not update it.
					this.cliente.setDatarecepcao(new Date());

					if (comando.equals("ping")) {
						CmdPing cmdping = new CmdPing(this.cliente, json);
						cmdping.response();
					}

					else if (comando.equals("usuarios")) {
						// Authenticated usuarios requests with any operation land here, including
						// login and relogin while Locked is true.
						CmdUsuarios cmdusuarios = new CmdUsuarios(this.cliente, json);
						cmdusuarios.process();
					}

					else if (comando.equals("atendimentos")) {
						CmdAtendimentos cmdatendimentos = new CmdAtendimentos(this.cliente, json);
						cmdatendimentos.process();
					}

					else if (comando.equals("agenda")) {
						CmdAgenda cmdagenda = new CmdAgenda(this.cliente, json);
						cmdagenda.process();
					}

					else if (comando.equals("backup")) {
						CmdBackup cmdbackup = new CmdBackup(this.cliente, json);
						cmdbackup.process();
					}

					else if (comando.equals("fabricas")) {
						CmdFabrica cmdfabrica = new CmdFabrica(this.cliente, json);
						cmdfabrica.process();
					}

					else if (comando.equals("telefone")) {
						CmdTelefone cmdtelefone = new CmdTelefone(this.cliente, json);
						cmdtelefone.process();
					}

					else if (comando.equals("suporte")) {
						CmdSuporteGateway cmdsuporte = new CmdSuporteGateway(this.cliente, json);
						cmdsuporte.process();
					}

					else if (comando.equals("suporte_interno")) {
						CmdSuporteInterno cmdsuporteinterno = new CmdSuporteInterno(this.cliente, json);
						cmdsuporteinterno.process();
					}

					else if (comando.equals("terminal")) {
						CmdTerminal cmdterminal = new CmdTerminal(this.cliente, json);
						cmdterminal.process();
					}

					else {
						this.comandoInexistente();
					}
				}
			}
		} catch (JSONException e) {
			solicitacao.setRequisicao("comando");
			solicitacao.setMensagem("JSON de comando invalido.\n" + e.getMessage());
			CmdPadrao.send(this.cliente, solicitacao.getJSON().toString());
		}
	}

	/**
	 * Support peers may only issue "suporte"; any other command gets the command-not-found reply.
	 */
	@SuppressWarnings("unused")
	private void processar_suporte(String linha) {
		Solicitacao solicitacao = new Solicitacao();

		try {
			JSONObject json = new JSONObject(linha);

			if (!json.has("comando")) {
				solicitacao.setRequisicao("comando");
				solicitacao.setMensagem("Chave de comando não encontrada");
				CmdPadrao.send(this.suporte, solicitacao.getJSON().toString());
			} else {
				String comando = json.getString("comando");
				if (comando.equals("suporte")) {
					CmdSuporte cmdsuporte = new CmdSuporte(this.suporte, json);
					cmdsuporte.process();
				} else {
					this.comandoInexistente();
				}
			}
		} catch (JSONException e) {
			solicitacao.setRequisicao("comando");
			solicitacao.setMensagem("JSON de comando invalido.\n" + e.getMessage());
			CmdPadrao.send(this.suporte, solicitacao.getJSON().toString());
		}
	}

	/**
	 * Sends the reply to the socket of whichever session kind this thread serves, and also writes
	 * the reply JSON to the server log.
	 */
	private void comandoInexistente() {
		Solicitacao solicitacao = new Solicitacao();
		solicitacao.setRequisicao("comando");
		solicitacao.setMensagem("O comando informado não existe.");
		if (this.tipo == 1) {
			CmdPadrao.send(this.suporte, solicitacao.getJSON().toString());
		} else {
			CmdPadrao.send(this.cliente, solicitacao.getJSON().toString());
		}
		ServerLog.write(solicitacao.getJSON().toString());
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public int getTipo() {
		return this.tipo;
	}
	
	/**
	 * Returns the first support session whose ip, usuario and empresa all equal the arguments, or
	 * null.
	 */
	public static Suporte findSuporte(String ip, String usuario, String empresa){
		for (int i = 0; i < Servidor.LISTASUPORTE.size(); i++) {
			Suporte s = Servidor.LISTASUPORTE.get(i);
			if(s.getIp().equals(ip) && s.getUsuario().equals(usuario) && s.getEmpresa().equals(empresa)){
				return s;
			}
		}
		return null;
	}
}
