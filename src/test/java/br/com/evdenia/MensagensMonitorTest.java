package br.com.evdenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.conexao.ServidorMensagens;
import br.com.evdenia.log.ServerLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

public class MensagensMonitorTest {

	private final File mensagens = new File(ServidorMensagens.arquivoMensagens);
	private final File log = new File("log");

	@After
	public void apagarArquivos() {
		ServerLog.gravarLog = false;
		mensagens.delete();
		File[] logs = log.listFiles();
		for (int i = 0; logs != null && i < logs.length; i++) {
			logs[i].delete();
		}
		log.delete();
	}

	private String lerMensagens() throws Exception {
		return mensagens.exists() ? new String(Files.readAllBytes(mensagens.toPath()), "UTF-8") : "";
	}

	@Test
	public void mensagensOfflineGravadasECarregadasNoInicio() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500)) {
			ana.login("ana");
			ana.enviar("{comando:suporte,operacao:mensagem_interna,atendente:3,mensagem:'Recado para você'}");
			ClienteProtocolo.esperarAte(() -> {
				try {
					return lerMensagens().contains("Recado para você");
				} catch (Exception e) {
					return false;
				}
			});
			// A restart: the list is lost, then a new ServidorMensagens loads the file.
			String gravadas = lerMensagens();
			Servidor.LISTAMENSAGEMOFF.clear();
			ClienteProtocolo.esperarAte(() -> !mensagens.exists() || mensagens.length() == 2);
			Files.write(mensagens.toPath(), gravadas.getBytes("UTF-8"));
			new ServidorMensagens().start();

			try (ClienteProtocolo carla = new ClienteProtocolo(4500)) {
				carla.login("carla");
				assertEquals("Recado para você", carla.esperar("MENSAGEM", "RECEBER").getJSONObject("consulta").getString("mensagem"));
			}
			ClienteProtocolo.esperarAte(() -> mensagens.length() == 2);
		}
	}

	@Test
	public void arquivoMalformadoNaoParaAsMensagens() throws Exception {
		Files.write(mensagens.toPath(), "[{\"id\":".getBytes("UTF-8"));
		ServidorMensagens servidor = new ServidorMensagens();
		servidor.start();
		Thread.sleep(1500);
		assertTrue(servidor.isAlive());
	}

	@Test
	public void clienteOciosoDesconectadoELogGravado() throws Exception {
		try (ClienteProtocolo bruno = new ClienteProtocolo(4500)) {
			ServerLog.gravarLog = true;
			log.mkdir();
			bruno.login("bruno");
			bruno.cliente().setDatarecepcao(new Date(System.currentTimeMillis() - 301000));
			BufferedReader entrada = new BufferedReader(new InputStreamReader(bruno.socket.getInputStream()));
			String linha;
			do {
				linha = entrada.readLine();
			} while (linha != null);
			ClienteProtocolo.esperarAte(() -> bruno.cliente() == null);
		}
		File[] logs = log.listFiles((pasta, nome) -> nome.startsWith("log_bruno"));
		assertEquals(1, logs.length);
		String conteudo = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(conteudo.contains("=>{\"operacao\":\"LOGIN\""));
	}
}
