/*
 * Drives one internal help request between two logged-in attendants from opening to rating, with
 * bruno asking ana for help. The id assigned at the opening is reused to finish and rate the
 * request, so the steps must run in this order.
 */
package br.com.evdenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SuporteInternoTest {

	@Test
	public void iniciarListarFinalizarEAvaliar() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500); ClienteProtocolo bruno = new ClienteProtocolo(4500)) {
			ana.login("ana");
			bruno.login("bruno");
			// A request without descricao is expected to be refused with a notification.
			bruno.enviar("{comando:suporte_interno,operacao:iniciar,tecnico:'2',tecnicosuporte:'1'}");
			bruno.esperar("NOTIFICACAO", "É necessário informar a descrição");
			// bruno, technician 2, names himself as the helper, which is expected to be refused as
			// an invalid support technician.
			bruno.enviar("{comando:suporte_interno,operacao:iniciar,tecnico:'2',tecnicosuporte:'2',descricao:'Dúvida'}");
			bruno.esperar("NOTIFICACAO", "Técnico de suporte inválido.");
			bruno.enviar("{comando:suporte_interno,operacao:iniciar,tecnico:'2',tecnicosuporte:'1',descricao:'Dúvida no caixa'}");
			// The id is read from the requester's reply and must equal the id in the copy sent to
			// ana, the chosen helper.
			int id = bruno.esperar("SUPORTE_INTERNO", "INICIAR").getJSONObject("consulta").getInt("id");
			assertEquals(id, ana.esperar("SUPORTE_INTERNO", "INICIAR").getJSONObject("consulta").getInt("id"));

			ana.enviar("{comando:suporte_interno,operacao:listar,tecnico:'1',programador:'',pagina:'1',id:'',data_inicio:'',data_fim:'',situacao:'I'}");
			assertTrue(ana.esperar("SUPORTE_INTERNO", "LISTAR").getJSONObject("consulta").getJSONArray("ajudas").toString().contains("Dúvida no caixa"));
			// Without the situacao filter the listing must still get an answer; only its arrival
			// is checked.
			ana.enviar("{comando:suporte_interno,operacao:listar,tecnico:'1',programador:'',pagina:'1',id:'',data_inicio:'',data_fim:''}");
			ana.esperar("SUPORTE_INTERNO", "LISTAR");

			// The id goes back into the command as a quoted string, like every other field here.
			ana.enviar("{comando:suporte_interno,operacao:finalizar,id:'" + id + "',descricao:'Explicado'}");
			ana.esperar("SUPORTE_INTERNO", "FINALIZAR");
			// Finishing is sent to the requester too, so bruno has seen it before he rates.
			bruno.esperar("SUPORTE_INTERNO", "FINALIZAR");
			bruno.enviar("{comando:suporte_interno,operacao:avaliar,id:'" + id + "',tecnico:'1',classificacao:'5',tipo:'1'}");
			// The rating comes back as the string "5", matching the quoted value sent.
			assertEquals("5", bruno.esperar("SUPORTE_INTERNO", "AVALIAR").getJSONObject("consulta").getString("classificacao"));
		}
	}
}
