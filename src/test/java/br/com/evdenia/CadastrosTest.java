package br.com.evdenia;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CadastrosTest {

	@Test
	public void agenda() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500)) {
			ana.login("ana");
			ana.enviar("{comando:agenda,operacao:inserir,nome:'Mercado - gerente',fabrica:'1002'}");
			ana.esperar("ERRO", "É necessário o parâmetro telefone");
			ana.enviar("{comando:agenda,operacao:inserir,nome:' ',telefone:'1144445555',fabrica:'1002'}");
			ana.esperar("NOTIFICACAO", "Informe o nome do contato.");

			ana.enviar("{comando:agenda,operacao:inserir,nome:'Mercado - gerente',telefone:'1144445555',fabrica:'1002'}");
			int id = ana.esperar("AGENDAFONE", "INSERIR").getJSONObject("consulta").getInt("id");
			ana.enviar("{comando:agenda,operacao:pesquisar,nome:'gerente',telefone:'',fabrica:''}");
			JSONArray achados = ana.esperar("AGENDAFONE", "PESQUISAR").getJSONArray("consulta");
			assertEquals(1, achados.length());
			assertEquals(id, achados.getJSONObject(0).getInt("id"));

			ana.enviar("{comando:agenda,operacao:editar,id:" + id + ",nome:'Mercado - gerente',telefone:'1144446666',fabrica:'1002'}");
			ana.esperar("AGENDAFONE", "EDITAR");
			ana.enviar("{comando:agenda,operacao:numeros,fabrica:1002}");
			JSONObject numero = ana.esperar("AGENDAFONE", "NUMEROS").getJSONArray("consulta").getJSONObject(0);
			assertEquals("1144446666", numero.getString("telefone"));

			ana.enviar("{comando:agenda,operacao:excluir,id:" + id + "}");
			ana.esperar("AGENDAFONE", "EXCLUIR");
			ana.enviar("{comando:agenda,operacao:excluir,id:" + id + ",motivo:'de novo'}");
			ana.esperar("NOTIFICACAO", "Contato não encontrado.");
		}
	}

	@Test
	public void fabricas() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500)) {
			ana.login("ana");
			ana.enviar("{comando:fabricas,operacao:listar,chave:'100',nome:'padaria'}");
			ana.esperar("ERRO", "É necessário informar a página.");
			ana.enviar("{comando:fabricas,operacao:listar,chave:'100',nome:'padaria',pagina:'1'}");
			JSONArray fabricas = ana.esperar("FABRICAS", "LISTAR").getJSONObject("consulta").getJSONArray("fabricas");
			assertEquals(1, fabricas.length());
			assertEquals("1001", fabricas.getJSONObject(0).getString("codigo"));
		}
	}
}
