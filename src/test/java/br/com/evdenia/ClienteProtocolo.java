package br.com.evdenia;

import static org.junit.Assert.fail;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.model.Cliente;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

/**
 * A client of the framed protocol, for the tests. The server runs in the test JVM, started once
 * by Principal with config.json, which points at the stand-in (README); the stand-in is started
 * too when nothing answers on 127.0.0.1:18080, and ends with the test run.
 */
public class ClienteProtocolo implements Closeable {

	private static boolean iniciado = false;
	public final Socket socket;
	private final BufferedReader entrada;

	public static synchronized void iniciarServidor() throws Exception {
		if (!iniciado) {
			iniciado = true;
			try {
				new Socket("127.0.0.1", 18080).close();
			} catch (IOException e) {
				// Nothing answers where config.json points: the stand-in runs for this test run.
				Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServidoresExternos.java")
						.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
				Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
				conectar(18080).close();
			}
			Thread principal = new Thread(() -> {
				try {
					Principal.main(new String[0]);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			principal.setDaemon(true);
			principal.start();
		}
	}

	private static Socket conectar(int porta) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", porta);
			} catch (IOException e) {
				if (i > 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	public ClienteProtocolo(int porta) throws Exception {
		iniciarServidor();
		socket = conectar(porta);
		socket.setSoTimeout(15000);
		entrada = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
	}

	/** Frames the text as the clients do: the hex of its UTF-8 bytes, then the MD5 of that hex. */
	public void enviarTexto(String texto) throws Exception {
		String hex = Hex.encodeHexString(texto.getBytes("UTF-8"));
		PrintStream saida = new PrintStream(socket.getOutputStream(), true, "UTF-8");
		saida.println(hex + Servidor.hash(hex));
	}

	/** Sends a JSON object, which may be written with single quotes. */
	public void enviar(String json) throws Exception {
		enviarTexto(new JSONObject(json).toString());
	}

	/** Skips lines until one whose requisicao matches and whose operacao equals, or mensagem holds, the text. */
	public JSONObject esperar(String requisicao, String texto) throws Exception {
		long limite = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < limite) {
			String linha = entrada.readLine();
			if (linha == null) {
				break;
			}
			JSONObject json = new JSONObject(new String(Hex.decodeHex(linha.substring(0, linha.length() - 32).toCharArray()), "UTF-8"));
			if (json.optString("requisicao").equals(requisicao) && (texto == null || json.optString("operacao").equals(texto)
					|| json.optString("mensagem").contains(texto))) {
				return json;
			}
		}
		fail("Não chegou " + requisicao + " " + texto);
		return null;
	}

	public JSONObject login(String usuario) throws Exception {
		enviar("{comando:usuarios,operacao:login,usuario:" + usuario + ",senha:" + usuario + "123}");
		return esperar("USUARIOS", "LOGIN").getJSONObject("consulta");
	}

	/** A support program on 4550, registered as the customer's usuario at ip and empresa. */
	public static ClienteProtocolo suporte(String usuario, String ip, String empresa) throws Exception {
		ClienteProtocolo suporte = new ClienteProtocolo(4550);
		suporte.enviar("{comando:suporte,operacao:registrar,computador:CAIXA01,usuario:'" + usuario + "',ip:'" + ip + "',empresa:'" + empresa + "'}");
		esperarAte(() -> Servidor.findSuporte(ip, usuario, empresa) != null);
		return suporte;
	}

	/** The server's Cliente for this connection. */
	public Cliente cliente() {
		for (Cliente c : Servidor.LISTACLIENTES.toArray(new Cliente[0])) {
			if (c.getSocket().getPort() == socket.getLocalPort()) {
				return c;
			}
		}
		return null;
	}

	public static void esperarAte(java.util.function.BooleanSupplier condicao) throws Exception {
		for (int i = 0; i < 150 && !condicao.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condicao.getAsBoolean()) {
			fail("A condição não se cumpriu.");
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
