/*
 * Exercises the support command in both directions between a logged-in attendant and customer
 * support programs, plus attendant-only operations and error replies. A customer program is
 * addressed by the usuario, ip and empresa it was opened with. So commands that carry those values
 * reach that program's connection, and the test checks what each side receives. Each test opens
 * its own connections and closes them when it ends.
 */
package br.com.evdenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SuporteTest {

	/**
	 * Appended to attendant commands to address the support program opened as joao below; the
	 * three values must match the ones given to ClienteProtocolo.suporte.
	 */
	private static final String CLIENTE = ",usuario:joao,ip:'127.0.0.10',empresa:'Padaria Central'";

	@Test
	public void doAtendenteAoProgramaDeSuporte() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500);
				ClienteProtocolo joao = ClienteProtocolo.suporte("joao", "127.0.0.10", "Padaria Central")) {
			ana.login("ana");
			// Attendant to customer: the text must arrive at joao together with the sender's user
			// name.
			ana.enviar("{comando:suporte,operacao:mensagem,mensagem:'Bom dia'" + CLIENTE + "}");
			JSONObject mensagem = joao.esperar("MENSAGEM", "RECEBER").getJSONObject("consulta");
			assertEquals("Bom dia", mensagem.getString("mensagem"));
			assertEquals("ana", mensagem.getString("usuario"));

			// Rejecting without motivo is answered with an error to the attendant, and nothing is
			// checked on joao's side.
			ana.enviar("{comando:suporte,operacao:rejeitar" + CLIENTE + "}");
			ana.esperar("ERRO", "É necessário informar o motivo de cancelamento");
			ana.enviar("{comando:suporte,operacao:rejeitar,motivo:'Ligue amanhã'" + CLIENTE + "}");
			// With a motivo, the reason text is delivered to the customer as a notification.
			joao.esperar("NOTIFICACAO", "Ligue amanhã");

			// usuario and ip without empresa are not enough to address a customer; the attendant
			// gets an error.
			ana.enviar("{comando:suporte,operacao:finalizar,usuario:joao,ip:'127.0.0.10'}");
			ana.esperar("ERRO", "É necessário informar a empresa");
			ana.enviar("{comando:suporte,operacao:finalizar" + CLIENTE + "}");
			// Finishing a support session asks the customer program to rate the attendance.
			joao.esperar("ATENDIMENTOS", "AVALIAR");

			ana.enviar("{comando:suporte,operacao:reconectar" + CLIENTE + "}");
			ana.esperar("ERRO", "É necessário informar o id do atendimento");
			ana.enviar("{comando:suporte,operacao:reconectar,id:'10'" + CLIENTE + "}");
			// The id sent quoted comes back to the customer as the string "10".
			assertEquals("10", joao.esperar("ATENDIMENTOS", "RECONECTAR").getJSONObject("consulta").getString("id"));
			// Addressing a customer with no open connection is answered to the attendant as
			// Cliente offline.
			ana.enviar("{comando:suporte,operacao:reconectar,id:'10',usuario:ninguem,ip:'127.0.0.99',empresa:'Padaria Central'}");
			ana.esperar("NOTIFICACAO", "Cliente offline.");

			ana.enviar("{comando:suporte,operacao:suporteinfo" + CLIENTE + "}");
			// The info request reaches the customer carrying the requesting attendant's id, 1 for
			// ana.
			assertEquals(1, joao.esperar("SUPORTE", "INFO").getJSONObject("consulta").getInt("atendente"));
		}
	}

	@Test
	public void listarConexoesMensagemInternaEBroadcast() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500); ClienteProtocolo bruno = new ClienteProtocolo(4500);
				ClienteProtocolo marta = ClienteProtocolo.suporte("marta", "127.0.0.16", "Padaria Central")) {
			ana.login("ana");
			bruno.login("bruno");
			// bruno lacks the permission to list external connections, so he gets a notification
			// instead of a list.
			bruno.enviar("{comando:suporte,operacao:listarconexoes}");
			bruno.esperar("NOTIFICACAO", "Você não tem permissão");
			ana.enviar("{comando:suporte,operacao:listarconexoes}");
			// The list must include the support program opened as marta in this test.
			assertTrue(ana.esperar("SUPORTE", "LISTARCONEXOES").getJSONArray("consulta").toString().contains("\"marta\""));

			// atendente:2 addresses bruno, and the message must arrive with ana's id 1 as
			// atendente_origem.
			ana.enviar("{comando:suporte,operacao:mensagem_interna,atendente:2,mensagem:'Café?'}");
			JSONObject interna = bruno.esperar("MENSAGEM", "RECEBER").getJSONObject("consulta");
			assertEquals("Café?", interna.getString("mensagem"));
			assertEquals(1, interna.getInt("atendente_origem"));

			// Both ana and bruno are in group 1, so the broadcast must reach the sender as well as
			// bruno.
			ana.enviar("{comando:suporte,operacao:broadcast,grupo:1,mensagem:'Reunião às 15h'}");
			assertEquals("Reunião às 15h", bruno.esperar("MENSAGEM", "RECEBER").getJSONObject("consulta").getString("mensagem"));
			assertEquals("Reunião às 15h", ana.esperar("MENSAGEM", "RECEBER").getJSONObject("consulta").getString("mensagem"));
		}
	}

	@Test
	public void doProgramaDeSuporteAoAtendente() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500);
				ClienteProtocolo maria = ClienteProtocolo.suporte("maria", "127.0.0.11", "Padaria Central")) {
			ana.login("ana");
			// Customer to attendant: the support program names the target attendant by id, 1 for
			// ana.
			maria.enviar("{comando:suporte,operacao:mensagem,atendente:1,mensagem:'Sistema travou'}");
			JSONObject mensagem = ana.esperar("MENSAGEM", "RECEBER").getJSONObject("consulta");
			assertEquals("Sistema travou", mensagem.getString("mensagem"));
			// Messages from a support program are marked externo and carry the customer's user
			// name.
			assertTrue(mensagem.getBoolean("externo"));
			assertEquals("maria", mensagem.getString("usuario"));

			maria.enviar("{comando:suporte,operacao:info,atendente:1,info:{memoria:'8 GB'}}");
			// The fields inside info are sent to the attendant directly as the consulta object, so
			// memoria is read at its top level.
			assertEquals("8 GB", ana.esperar("SUPORTE", "INFO").getJSONObject("consulta").getString("memoria"));
		}
	}

	@Test
	public void errosAoProgramaDeSuporte() throws Exception {
		try (ClienteProtocolo marta = ClienteProtocolo.suporte("marta", "127.0.0.16", "Padaria Central")) {
			// Neither check needs a login; a support program gets these errors on its own.
			marta.enviar("{comando:suporte}");
			marta.esperar("ERRO", "O comando de suporte precisa de uma operação.");
			marta.enviar("{comando:voar}");
			// An unknown command is answered under the type comando, not ERRO.
			marta.esperar("comando", "O comando informado não existe.");
		}
	}
}
