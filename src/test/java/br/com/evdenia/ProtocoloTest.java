package br.com.evdenia;

import org.junit.Test;

public class ProtocoloTest {

	@Test
	public void antesDoLoginEComandosInvalidos() throws Exception {
		try (ClienteProtocolo cliente = new ClienteProtocolo(4500)) {
			// Without a usuario nothing is written back, so a failed login comes first.
			cliente.enviar("{comando:usuarios,operacao:login,usuario:bruno,senha:errada}");
			cliente.esperar("NOTIFICACAO", "Usuário ou senha inválidos.");
			cliente.enviar("{comando:ping,operacao:ping}");
			cliente.esperar("ERRO", "É necessário efetuar o login para executar comandos.");

			cliente.login("bruno");
			cliente.enviar("{comando:ping,operacao:ping}");
			cliente.esperar("PING", "pong");
			cliente.enviar("{comando:desconhecido,operacao:x}");
			cliente.esperar("comando", "O comando informado não existe.");
			cliente.enviar("{operacao:x}");
			cliente.esperar("comando", "Chave de comando não encontrada");
			cliente.enviarTexto("isto não é JSON");
			cliente.esperar("comando", "JSON de comando invalido.");
			cliente.enviar("{comando:agenda}");
			cliente.esperar("ERRO", "O comando agenda precisa de uma operacao.");
		}
	}
}
