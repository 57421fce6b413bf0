package br.com.evdenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AtendimentosTest {

	private static boolean contem(JSONArray conexoes, int id) {
		for (int i = 0; i < conexoes.length(); i++) {
			if (conexoes.getJSONObject(i).getInt("id") == id) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pendentesIniciarEAbertos() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500)) {
			ana.login("ana");
			ana.enviar("{comando:atendimentos,operacao:pendentes,usuario:'1'}");
			assertTrue(contem(ana.esperar("ATENDIMENTOS", "PENDENTES").getJSONObject("consulta").getJSONArray("espera"), 10));
			ana.enviar("{comando:atendimentos,operacao:iniciar,conexao:'10'}");
			assertTrue(ana.esperar("ATENDIMENTOS", "INICIAR").getJSONObject("consulta").getBoolean("success"));
			ana.enviar("{comando:atendimentos,operacao:abertos,usuario:'1'}");
			assertTrue(contem(ana.esperar("ATENDIMENTOS", "ABERTO").getJSONArray("consulta"), 10));
			ana.enviar("{comando:atendimentos,operacao:iniciar,conexao:'10',de:'novo'}");
			ana.esperar("NOTIFICACAO", "Esse atendimento já foi iniciado.");
		}
	}

	@Test
	public void cancelarSegundoAsPermissoes() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500); ClienteProtocolo bruno = new ClienteProtocolo(4500);
				ClienteProtocolo carla = new ClienteProtocolo(4500)) {
			ana.login("ana");
			bruno.login("bruno");
			carla.login("carla");
			// Waiting: only with canelar_atendimento_espera.
			bruno.enviar("{comando:atendimentos,operacao:cancelar,usuario:'2',conexao:'11'}");
			bruno.esperar("NOTIFICACAO", "Você não tem permissão");
			carla.enviar("{comando:atendimentos,operacao:cancelar,usuario:'3',conexao:'11'}");
			assertTrue(carla.esperar("ATENDIMENTOS", "CANCELAR").getJSONObject("consulta").getBoolean("success"));
			// In progress: anyone.
			bruno.enviar("{comando:atendimentos,operacao:cancelar,usuario:'2',conexao:'12'}");
			assertTrue(bruno.esperar("ATENDIMENTOS", "CANCELAR").getJSONObject("consulta").getBoolean("success"));
			// Finished: only with cancelar_qualquer_atendimento.
			bruno.enviar("{comando:atendimentos,operacao:cancelar,usuario:'2',conexao:'13'}");
			bruno.esperar("NOTIFICACAO", "Você não tem permissão");
			ana.enviar("{comando:atendimentos,operacao:cancelar,usuario:'1',conexao:'13'}");
			assertTrue(ana.esperar("ATENDIMENTOS", "CANCELAR").getJSONObject("consulta").getBoolean("success"));
			ana.enviar("{comando:atendimentos,operacao:cancelar,usuario:'1'}");
			ana.esperar("ERRO", "É necessário informar o ID da conexão.");
		}
	}

	@Test
	public void finalizarFinalizarHoraEHistorico() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500);
				ClienteProtocolo rita = ClienteProtocolo.suporte("rita", "127.0.0.14", "Farmacia Saude")) {
			ana.login("ana");
			String finalizar = "{comando:atendimentos,operacao:finalizar,conexao:'14',descricao:'Ajuste na impressora',tipo:'1',"
					+ "solicitacao:'Impressora',previsao:'',programador:'0',usuario:rita,ip:'127.0.0.14',empresa:'Farmacia Saude'";
			ana.enviar(finalizar + "}");
			ana.esperar("ERRO", "É necessário informar o tipo do atendimento.");
			ana.enviar(finalizar + ",tipo_atendimento:'1'}");
			ana.esperar("ATENDIMENTOS", "FINALIZADO");
			rita.esperar("ATENDIMENTOS", "AVALIAR");

			ana.enviar("{comando:atendimentos,operacao:finalizar_hora,id:'14',tempo:'25'}");
			ana.enviar("{comando:atendimentos,operacao:historico,empresa:'Farmacia',pagina:'1',inicio:'',fim:'',usuario:'',"
					+ "solicitante:'',descricao:'',descricao_tecnico:'',atendente:'',tipo:'',chave:'',nome:''}");
			JSONObject conexao = ana.esperar("ATENDIMENTOS", "HISTORICO").getJSONObject("consulta").getJSONArray("atendimentos").getJSONObject(0);
			assertEquals(14, conexao.getInt("id"));
			assertEquals("Ajuste na impressora", conexao.getString("descricao"));
			assertEquals("25", conexao.getString("tempo"));
		}
	}

	@Test
	public void rejeitarPendenteMensagemESuporteInfo() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500);
				ClienteProtocolo lucas = ClienteProtocolo.suporte("lucas", "127.0.0.15", "Farmacia Saude")) {
			ana.login("ana");
			String cliente = ",usuario:lucas,ip:'127.0.0.15',empresa:'Farmacia Saude'";
			ana.enviar("{comando:atendimentos,operacao:rejeitar,idconexao:'15',motivo:'Fora do horário'" + cliente + "}");
			ana.esperar("ERRO", "É necessário informar o atendente.");
			ana.enviar("{comando:atendimentos,operacao:rejeitar,idconexao:'15',atendente:'1',motivo:'Fora do horário'" + cliente + "}");
			assertTrue(ana.esperar("ATENDIMENTOS", "REJEITAR").getJSONObject("consulta").getBoolean("success"));
			lucas.esperar("NOTIFICACAO", "Fora do horário");

			ana.enviar("{comando:atendimentos,operacao:pendente,conexao:'16'}");
			assertEquals("P", ana.esperar("ATENDIMENTOS", "PENDENTE").getJSONObject("consulta").getString("situacao"));

			ana.enviar("{comando:atendimentos,operacao:mensagem,mensagem:'Já volto'" + cliente + "}");
			assertEquals("Já volto", lucas.esperar("MENSAGEM", "RECEBER").getJSONObject("consulta").getString("mensagem"));
			ana.enviar("{comando:atendimentos,operacao:suporteinfo" + cliente + "}");
			assertEquals(1, lucas.esperar("SUPORTE", "INFO").getJSONObject("consulta").getInt("atendente"));
			ana.enviar("{comando:atendimentos,operacao:suporteinfo,usuario:lucas}");
			ana.esperar("ERRO", "É necessário informar o ip");
		}
	}

	@Test
	public void inserirDesativado() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500); ClienteProtocolo bruno = new ClienteProtocolo(4500)) {
			ana.login("ana");
			bruno.login("bruno");
			bruno.enviar("{comando:atendimentos,operacao:inserir,cnpj:'1',chave:'1001'}");
			bruno.esperar("NOTIFICACAO", "Você não tem permissão");
			ana.enviar("{comando:atendimentos,operacao:inserir,chave:'1001'}");
			ana.esperar("NOTIFICACAO", "É necessário informar o CNPJ.");
			ana.enviar("{comando:atendimentos,operacao:inserir,cnpj:'1',chave:'1001'}");
			ana.esperar("ERRO", "Recurso desativado temporariamente.");
		}
	}
}
