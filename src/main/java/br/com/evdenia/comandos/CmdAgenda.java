package br.com.evdenia.comandos;

import br.com.evdenia.model.Cliente;
import br.com.evdenia.requisicao.Consulta;
import br.com.evdenia.requisicao.ConsultaLista;
import br.com.evdenia.webservice.WebService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CmdAgenda extends CmdPadrao {
	public CmdAgenda(Cliente cliente, JSONObject json){
		super(cliente, json);
	}
	
	@Override
	public void process() {
		// An operacao value that matches none of the five names falls through silently: no handler
		// runs and no error is sent.
		if(getJson().has("operacao")==true){
			if(getJson().getString("operacao").equals("inserir")){
				inserir();
			}else if(getJson().getString("operacao").equals("editar")){
				editar();
			}else if(getJson().getString("operacao").equals("pesquisar")){
				pesquisar();
			}else if(getJson().getString("operacao").equals("excluir")){
				excluir();
			}else if(getJson().getString("operacao").equals("numeros")){
				numeros();
			}
		}else{
			erro("O comando agenda precisa de uma operacao.");
		}
	}

	private void inserir(){
		// Checks stop at the first missing key, so a request lacking both nome and telefone
		// reports only nome.
		if(getJson().has("nome")==false){
			erro("É necessário o parâmetro nome.");
		}else if(getJson().has("telefone")==false){
			erro("É necessário o parâmetro telefone");
		}else if(getJson().has("fabrica")==false){
			erro("É necessário o parâmetro fabrica");
		}else{
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair("nome", getJson().getString("nome")));
			params.add(new BasicNameValuePair("telefone", getJson().getString("telefone")));
			params.add(new BasicNameValuePair("fabrica", getJson().getString("fabrica")));
			// postFileContent is called before the try, so the catch below covers only the parsing
			// and reading of the reply.
			String resultado = service.postFileContent("agendafone/inserir",params);
			
			Consulta consulta = new Consulta();
			consulta.setRequisicao("AGENDAFONE");
			consulta.setOperacao("INSERIR");
			try {
				JSONObject item = new JSONObject(resultado);
				
				// A reply without a boolean "success" key throws here and lands in the catch,
				// giving the fixed failure text instead of the server message.
				if(item.getBoolean("success")==false){
					notificar(item.getString("message"));
				}else{
					// The whole reply object, success flag included, becomes the payload of the
					// single-result Consulta.
					consulta.setConsulta(item);
					send(consulta.getJSON().toString());
				}
			} catch (Exception e) {
				notificar("Falha ao inserir o telefone na agenda.");
			}
		}
	}
	
	private void editar(){
		if(getJson().has("nome")==false){
			erro("É necessário o parâmetro nome.");
		}else if(getJson().has("id")==false){
			erro("É necessário o parâmetro id");
		}else if(getJson().has("telefone")==false){
			erro("É necessário o parâmetro telefone");
		}else if(getJson().has("fabrica")==false){
			erro("É necessário o parâmetro fabrica");
		}else{
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(4);
			// id is read with getInt and turned into text with +"", so a non-numeric id throws out
			// of editar before any request is made.
			params.add(new BasicNameValuePair("id", getJson().getInt("id")+""));
			params.add(new BasicNameValuePair("nome", getJson().getString("nome")));
			params.add(new BasicNameValuePair("telefone", getJson().getString("telefone")));
			params.add(new BasicNameValuePair("fabrica", getJson().getString("fabrica")));
			String resultado = service.postFileContent("agendafone/editar",params);
			
			Consulta consulta = new Consulta();
			consulta.setRequisicao("AGENDAFONE");
			consulta.setOperacao("EDITAR");
			try {
				JSONObject item = new JSONObject(resultado);
				if(item.getBoolean("success")==false){
					notificar(item.getString("message"));
				}else{
					consulta.setConsulta(item);
					send(consulta.getJSON().toString());
				}
			} catch (Exception e) {
				notificar("Falha ao editar o telefone na agenda.");
			}
		}
	}

	private void pesquisar(){
		if(getJson().has("nome")==false){
			erro("É necessário o parâmetro nome.");			
		}else if(getJson().has("telefone")==false){
			erro("É necessário o parâmetro telefone");
		}else if(getJson().has("fabrica")==false){
			erro("É necessário o parâmetro fabrica");
		}else{
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair("nome", getJson().getString("nome")));
			params.add(new BasicNameValuePair("telefone", getJson().getString("telefone")));
			params.add(new BasicNameValuePair("fabrica", getJson().getString("fabrica")));
			
			String resultado = service.postFileContent("agendafone/pesquisar", params);
			ConsultaLista consulta = new ConsultaLista();
			consulta.setRequisicao("AGENDAFONE");
			consulta.setOperacao("PESQUISAR");
			try {
				JSONObject item = new JSONObject(resultado);
				if(item.getBoolean("success")==false){
					notificar(item.getString("message"));
				}else{
					// Unlike inserir and editar, only the "resultado" array of the reply is
					// forwarded, in a list-shaped ConsultaLista; a reply missing that array goes
					// to the catch.
					consulta.setConsulta(item.getJSONArray("resultado"));
					send(consulta.getJSON().toString());
				}
			} catch (Exception e) {
				notificar("Falha ao pesquisar na agenda.");
			}
		}
	}
	
	private void numeros(){
		if(getJson().has("fabrica")==false){
			erro("É necessário o parâmetro fabrica");
		}else{
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(1);
			// Here fabrica is read as an int, so 12 becomes the form value "12", whereas the other
			// handlers read it with getString.
			params.add(new BasicNameValuePair("fabrica", getJson().getInt("fabrica")+""));
			
			String resultado = service.postFileContent("agendafone/numeros", params);
			ConsultaLista consulta = new ConsultaLista();
			consulta.setRequisicao("AGENDAFONE");
			consulta.setOperacao("NUMEROS");
			try {
				JSONObject item = new JSONObject(resultado);
				if(item.getBoolean("success")==false){
					notificar(item.getString("message"));
				}else{
					consulta.setConsulta(item.getJSONArray("resultado"));
					send(consulta.getJSON().toString());
				}
			} catch (Exception e) {
				notificar("Falha ao pesquisar na agenda.");
			}
		}
	}
	
	private void excluir(){
		if(getJson().has("id")==false){
			erro("É necessário o parâmetro id.");			
		}else{
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(1);
			// Only the id is posted to delete an entry, converted from int to text the same way as
			// in editar.
			params.add(new BasicNameValuePair("id", getJson().getInt("id")+""));
			String resultado = service.postFileContent("agendafone/excluir", params);
			
			Consulta consulta = new Consulta();
			consulta.setRequisicao("AGENDAFONE");
			consulta.setOperacao("EXCLUIR");
			try {
				JSONObject item = new JSONObject(resultado);
				
				if(item.getBoolean("success")==false){
					notificar(item.getString("message"));
				}else{
					consulta.setConsulta(item);
					send(consulta.getJSON().toString());
				}
			} catch (Exception e) {
				notificar("Falha ao inserir o telefone na agenda.");
			}
		}
	}
}
