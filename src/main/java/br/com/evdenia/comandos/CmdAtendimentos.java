package br.com.evdenia.comandos;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.model.Cliente;
import br.com.evdenia.model.Permissao;
import br.com.evdenia.requisicao.Consulta;
import br.com.evdenia.requisicao.ConsultaLista;
import br.com.evdenia.webservice.WebService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CmdAtendimentos extends CmdPadrao {
	public CmdAtendimentos(Cliente cliente, JSONObject json){
		super(cliente, json);
	}
	
	@Override
	public void process() {
		if(getJson().has("operacao")==true){
			if(getJson().getString("operacao").equals("pendentes")){
				listarPendentes();
			}else if(getJson().getString("operacao").equals("abertos")){
				listarAbertos();
			}else if(getJson().getString("operacao").equals("cancelar")){
				cancelar();
			}else if(getJson().getString("operacao").equals("iniciar")){
				iniciar();
			}else if(getJson().getString("operacao").equals("finalizar")){
				finalizar();
			}else if(getJson().getString("operacao").equals("finalizar_hora")){
				finalizarHora();
			}else if(getJson().getString("operacao").equals("historico")){
				historico();
			}else if(getJson().getString("operacao").equals("rejeitar")){
				rejeitar();
			}else if(getJson().getString("operacao").equals("pendente")){
				pendente();
			}else if(getJson().getString("operacao").equals("inserir")){
				inserir();
			}else if(getJson().getString("operacao").equals("mensagem")){
				mensagem();
			}else if(getJson().getString("operacao").equals("suporteinfo")){
				suporteInfo();
			}
		}else{
			erro("O comando usuários precisa de uma operacao.");			
		}
	}

	private void listarPendentes(){
		// The private no-argument form serves only the requesting client by passing getCliente()
		// to the per-client worker.
		listarPendentes(getCliente());
	}
	
	/**
	 * Starts one new thread per entry in Servidor.LISTACLIENTES, each running the per-client
	 * listing, and returns without waiting for any of them.
	 */
	public void listarPendentes(Boolean broadcast){
		// Envia a lista de pendentes a cada cliente conectado, em paralelo.
		for(int i=0;i<Servidor.LISTACLIENTES.size();i++){
			// The client is held in a final local so the anonymous thread can capture it; each
			// thread makes its own web-service request.
			final Cliente c = Servidor.LISTACLIENTES.get(i);
			new Thread(){
				public void run(){
					listarPendentes(c);
				}
			}.start();
		}
	}
	
	private void listarPendentes(Cliente c){
		// The check reads this command's JSON, not the target client, so in a broadcast every
		// thread passes or fails together; the atendente parameter comes from c.getId(), not from
		// usuario.
		if(getJson().has("usuario")==true){
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("atendente", c.getId()+""));
			String resultado = service.postFileContent("atendimentos/pendentescompleto",params);
			
			Consulta consulta = new Consulta();
			consulta.setRequisicao("ATENDIMENTOS");
			consulta.setOperacao("PENDENTES");
			try{
				JSONObject item = new JSONObject(resultado);
				consulta.setConsulta(item);
			}catch(Exception e){
				notificar(c, "Falha ao listar os atendimentos pendentes.");
			}
			// Sending happens whether or not parsing succeeded, and goes to c rather than
			// necessarily to the requester.
			send(c, consulta.getJSON().toString());
		}else{
			erro("É necessário informar o usuário.");
		}

	}
	
	private void listarAbertos(){
		if(getJson().has("usuario")==true){
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(1);
			// Unlike the pending list, the attendant here is the usuario string from the request,
			// and the reply is expected to be a bare JSON array.
			params.add(new BasicNameValuePair("atendente", getJson().getString("usuario")));
			String resultado = service.postFileContent("atendimentos/atendimentosusuario",params);
			
			ConsultaLista consulta = new ConsultaLista();
			consulta.setRequisicao("ATENDIMENTOS");
			consulta.setOperacao("ABERTO");
			try{
				JSONArray lista = new JSONArray(resultado);
				consulta.setConsulta(lista);
			}catch(Exception e){
				notificar("Falha ao listar os atendimentos abertos.");
			}
			send(consulta.getJSON().toString());
		}else{
			erro("É necessário informar o usuário.");
		}
	}
	
	private void cancelar(){
		if(getJson().has("usuario")==false){
			erro("É necessário informar o usuário.");
		}else if(getJson().has("conexao")==false){
			erro("É necessário informar o ID da conexão.");
		}else{
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(1);
			
			//Informar o ID da conexão do atendimento para ver a situacao.
			params.add(new BasicNameValuePair("id", getJson().getString("conexao")));
			// This first request only fetches the connection's current situacao; if it cannot be
			// parsed, situacao stays an empty string.
			String resultado = service.postFileContent("atendimentos/situacao", params);
			String situacao = "";
			try{
				JSONObject item = new JSONObject(resultado);
				situacao = item.getString("situacao");
			}catch(Exception e){
				notificar("Falha ao cancelar o atendimento.");
			}
			// Verificar as permissões de atendimento.
			Permissao p = getCliente().getPermissoes();
			//Pode cancelar qualquer.
			if(p.cancelar_qualquer_atendimento==false){
					//Verifica se pode cancelar em espera.
				if(situacao.equals("A") && p.canelar_atendimento_espera==false){
					// Without the blanket cancel right, a call in situacao "A" also needs
					// canelar_atendimento_espera.
					semPermissao();
					return;
				}
				
				// Without the blanket right, only situations "A" and "I" may go on. For example,
				// an empty situacao after a failed lookup ends here with semPermissao, and no
				// cancel request is posted.
				if(situacao.equals("I")==false && situacao.equals("A")==false){
					semPermissao();
					return;
				}
			}
			
			//Passou nas permissões, agora pode cancelar.
			params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("atendente", getJson().getString("usuario")));
			params.add(new BasicNameValuePair("idconexao", getJson().getString("conexao")));
			// The second request performs the cancel with the usuario and the connection id,
			// reusing the same WebService instance.
			resultado = service.postFileContent("atendimentos/cancelartecnico", params);

			Consulta consulta = new Consulta();
			consulta.setRequisicao("ATENDIMENTOS");
			consulta.setOperacao("CANCELAR");
			try{
				JSONObject item = new JSONObject(resultado);
				if(item.getBoolean("success")==true){
					new CmdUsuarios(getCliente(),null);
				}
				consulta.setConsulta(item);
			}catch(Exception e){
				notificar("Falha ao cancelar o atendimento.");
			}
			// The reply is sent even after a parse failure; then quadro(true) is called on a
			// CmdUsuarios built with this request's JSON.
			send(consulta.getJSON().toString());
			
			CmdUsuarios cmdusuarios = new CmdUsuarios(getCliente(),getJson());
			cmdusuarios.quadro(true);
		}
	}
	
	private void iniciar(){
		if(getJson().has("conexao")==false){
			erro("É necessário informar o ID da conexão.");
		}else{
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(1);
			//Informar o ID da conexão do atendimento para ver a situacao.
			params.add(new BasicNameValuePair("id", getJson().getString("conexao")));
			String resultado = service.postFileContent("atendimentos/situacao", params);
			// This parse sits outside any try, so an unparsable reply or a missing situacao key
			// throws out of iniciar and skips the quadro call.
			JSONObject objSituacao = new JSONObject(resultado);
			// Only a connection in situacao "A" may be started; any other value is reported as
			// already started.
			if(objSituacao.getString("situacao").equals("A")==false){
				notificar("Falha ao iniciar o atendimento. Esse atendimento já foi iniciado.");
			}else{
				params = new ArrayList<NameValuePair>(3);
				params.add(new BasicNameValuePair("atendente", getCliente().getId()+""));
				params.add(new BasicNameValuePair("idconexao", getJson().getString("conexao")));
				// The start time is taken from getCurrentTimeStamp at the moment of the call.
				params.add(new BasicNameValuePair("horainicio", getCurrentTimeStamp()));
				
				resultado = service.postFileContent("atendimentos/iniciaratendimento", params);
				Consulta consulta = new Consulta();
				consulta.setRequisicao("ATENDIMENTOS");
				consulta.setOperacao("INICIAR");
				try{
					JSONObject item = new JSONObject(resultado);
					// A reply with no success key is treated as success and forwarded; with
					// success false, the message is shown through messagebox instead of being sent
					// as a Consulta.
					if(item.has("success")==true){
						if(item.getBoolean("success")==false){
							messagebox(item.getString("message"));
						}else{
							consulta.setConsulta(item);						
							send(consulta.getJSON().toString());
						}
					}else{
						consulta.setConsulta(item);
						send(consulta.getJSON().toString());
					}
				}catch(Exception e){
					notificar("Falha ao iniciar o atendimento.");
				}
				// quadro(true) runs after every start attempt that passed the situacao check, even
				// when the start itself failed.
				CmdUsuarios cmdusuarios = new CmdUsuarios(getCliente(),getJson());
				cmdusuarios.quadro(true);
			}
		}
	}

	private void finalizarHora(){
		if(getJson().has("id")==false){
			erro("É necessário informar o ID da conexão.");
		}else if(getJson().has("tempo")==false){
			erro("É necessário o tempo.");			
		}else{
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("idconexao", getJson().getString("id")));
			params.add(new BasicNameValuePair("tempo", getJson().getString("tempo")));			
			
			// The reply is discarded, so the requester gets no confirmation or error for this
			// operation.
			service.postFileContent("atendimentos/finalizarhora", params);
		}
	}
	
	private void finalizar(){
		if(getJson().has("conexao")==false){
			erro("É necessário informar o ID da conexão.");
		}else if(getJson().has("descricao")==false){
			erro("É necessário informar a descrição.");
		}else if(getJson().has("tipo")==false){
			erro("É necessário informar o tipo.");
		}else if(getJson().has("solicitacao")==false){
			erro("É necessário informar a solicitação.");
		}else if(getJson().has("previsao")==false){
			erro("É necessário informar a previsão.");
		}else if(getJson().has("programador")==false){
			erro("É necessário informar o programador.");
		}else if(getJson().has("tipo_atendimento")==false){
			erro("É necessário informar o tipo do atendimento.");
		}else{
			WebService service = new WebService();
			// All seven keys were checked with has above, so each getString here finds its key.
			List<NameValuePair>  params = new ArrayList<NameValuePair>(7);
			params.add(new BasicNameValuePair("idconexao", getJson().getString("conexao")));
			params.add(new BasicNameValuePair("descricao", getJson().getString("descricao")));
			params.add(new BasicNameValuePair("tipo", getJson().getString("tipo")));
			params.add(new BasicNameValuePair("solicitacao", getJson().getString("solicitacao")));
			params.add(new BasicNameValuePair("previsao", getJson().getString("previsao")));
			params.add(new BasicNameValuePair("programador", getJson().getString("programador")));
			params.add(new BasicNameValuePair("tipo_atendimento", getJson().getString("tipo_atendimento")));
			
			String resultado = service.postFileContent("atendimentos/finalizartecnico", params);
			
			Consulta consulta = new Consulta();
			consulta.setRequisicao("ATENDIMENTOS");
			consulta.setOperacao("FINALIZADO");
			try{
				JSONObject item = new JSONObject(resultado);
				consulta.setConsulta(item);
				// The follow-up steps sit inside the try, so if any of them throws, the client
				// also gets the finalize failure text after the result was already sent.
				send(consulta.getJSON().toString());
				
				// After the reply, the gateway command runs with the same JSON, pending lists go
				// to every connected client, and the board is refreshed, in that order.
				CmdSuporteGateway cmdsuporte = new CmdSuporteGateway(getCliente(),getJson());
				cmdsuporte.process();
				listarPendentes(true);
				CmdUsuarios usuarios = new CmdUsuarios(getCliente(),null);
				usuarios.quadro(true);
			}catch(Exception e){
				notificar("Falha ao finalizar o atendimento.");
			}
		}
	}
	
	/**
	 * Posts the close with the given end time and ignores the web-service reply. It then
	 * broadcasts an empty FINALIZAR consulta with sendAll before calling quadro(true).
	 */
	public void fechar_conexao(String conexao, String hora){
		WebService service = new WebService();
		List<NameValuePair>  params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("idconexao", conexao));
		params.add(new BasicNameValuePair("horafim", hora));
		params.add(new BasicNameValuePair("ip", ""));
		
		service.postFileContent("atendimentos/finalizar", params);
		Consulta consulta = new Consulta();
		consulta.setRequisicao("ATENDIMENTOS");
		consulta.setOperacao("FINALIZAR");
		
		consulta.setConsulta(new JSONObject());
		sendAll(consulta.getJSON().toString());
		
		CmdUsuarios cmdusuarios = new CmdUsuarios(getCliente(),getJson());
		cmdusuarios.quadro(true);
	}
	
	private void historico(){
		// Only empresa and pagina are checked, with preenchido; the other ten keys are read with
		// getString unchecked, so a request missing any of them makes org.json throw out of
		// historico.
		if(preenchido("empresa")==false){
			erro("É necessário informar a empresa.");
		}else if(preenchido("pagina")==false){
			erro("É necessário informar a pagina");
		}else{
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(11);
			
			params.add(new BasicNameValuePair("empresa", getJson().getString("empresa")));		
			params.add(new BasicNameValuePair("pagina", getJson().getString("pagina")));
			params.add(new BasicNameValuePair("inicio", getJson().getString("inicio")));
			params.add(new BasicNameValuePair("fim", getJson().getString("fim")));
			params.add(new BasicNameValuePair("usuario", getJson().getString("usuario")));
			params.add(new BasicNameValuePair("solicitante", getJson().getString("solicitante")));
			params.add(new BasicNameValuePair("descricao", getJson().getString("descricao")));
			params.add(new BasicNameValuePair("descricao_tecnico", getJson().getString("descricao_tecnico")));
			params.add(new BasicNameValuePair("atendente", getJson().getString("atendente")));
			params.add(new BasicNameValuePair("tipo", getJson().getString("tipo")));
			params.add(new BasicNameValuePair("chave", getJson().getString("chave")));
			params.add(new BasicNameValuePair("nome", getJson().getString("nome")));
			
			String resultado = service.postFileContent("atendimentos/historico", params);
			
			Consulta consulta = new Consulta();
			consulta.setRequisicao("ATENDIMENTOS");
			consulta.setOperacao("HISTORICO");
			try{
				JSONObject item = new JSONObject(resultado);
				consulta.setConsulta(item);
				send(consulta.getJSON().toString());
			}catch(Exception e){
				// The exception message is appended to the notification text.
				notificar("Falha ao pesquisar o histórico."+e.getMessage());
			}
		}
	}
	
	private void mensagem(){
		if(preenchido("usuario")==false){
			erro("É necessário informar o usuario.");
		}else if(preenchido("ip")==false){
			erro("É necessário informar o ip");
		}else{
			// mensagem and suporteInfo apply the same usuario and ip checks, then hand the
			// unchanged JSON to CmdSuporteGateway.
			CmdSuporteGateway cmdsuporte = new CmdSuporteGateway(getCliente(),getJson());
			cmdsuporte.process();
		}
	}
	
	private void suporteInfo(){
		if(preenchido("usuario")==false){
			erro("É necessário informar o usuario.");
		}else if(preenchido("ip")==false){
			erro("É necessário informar o ip");
		}else{
			CmdSuporteGateway cmdsuporte = new CmdSuporteGateway(getCliente(),getJson());
			cmdsuporte.process();
		}
	}
	
	private void rejeitar(){
		if(preenchido("idconexao")==false){
			erro("É necessário informar o idconexao.");
		}else if(preenchido("motivo")==false){
			erro("É necessário informar a motivo");
		}else if(preenchido("atendente")==false){
			erro("É necessário informar o atendente.");
		}else{
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("atendente", getJson().getString("atendente")));
			params.add(new BasicNameValuePair("idconexao", getJson().getString("idconexao")));
			
			// Rejection posts to the same cancelartecnico path as cancelar but skips the situacao
			// and permission checks; motivo is not posted and reaches the gateway only through the
			// JSON.
			String resultado = service.postFileContent("atendimentos/cancelartecnico", params);

			Consulta consulta = new Consulta();
			consulta.setRequisicao("ATENDIMENTOS");
			consulta.setOperacao("REJEITAR");
			try{
				JSONObject item = new JSONObject(resultado);
				consulta.setConsulta(item);
				
				// The gateway runs only when the reply reports success; the consulta is sent below
				// in either case.
				if(item.getBoolean("success")==true){
					CmdSuporteGateway cmdsuporte = new CmdSuporteGateway(getCliente(),getJson());
					cmdsuporte.process();
				}
			}catch(Exception e){
				notificar("Falha ao rejeitar o atendimento.");
			}
			send(consulta.getJSON().toString());
		}
	}
	
	private void pendente(){
		if(preenchido("conexao")==false){
			erro("É necessário informar a conexão.");
		}else{
			WebService service = new WebService();
			List<NameValuePair>  params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("idconexao", getJson().getString("conexao")));
			
			// No permission or situacao check is made before switching the connection to pending.
			String resultado = service.postFileContent("atendimentos/alterarpendente", params);
			
			Consulta consulta = new Consulta();
			consulta.setRequisicao("ATENDIMENTOS");
			consulta.setOperacao("PENDENTE");
			try{
				JSONObject item = new JSONObject(resultado);
				consulta.setConsulta(item);
				send(consulta.getJSON().toString());
			}catch(Exception e){
				notificar("Falha alterar para pendente.");
			}
		}
		
	}
	
	private void inserir(){
		// The suporte_vendasweb permission is checked before any key; without it, the client gets
		// semPermissao.
		if(getCliente().getPermissoes().suporte_vendasweb!=true){
			semPermissao();
			return;
		}
		if(preenchido("cnpj")==false){
			notificar("É necessário informar o CNPJ.");
		}else if(preenchido("chave")==false){
			notificar("É necessário informar a chave.");
		}else{
			// Even with both keys present, the operation only answers with an error, and nothing
			// is posted.
			erro("Recurso desativado temporariamente.");
		}
	}
}
