/*
 * Handles commands from a support-side connection (Suporte) rather than from a logged-in client.
 * registrar records the connection's identity and prunes the shared LISTASUPORTE; mensagem stores
 * a message for an attendant through the web service and queues it in LISTAMENSAGEMOFF; info
 * forwards a JSON payload straight to an attendant's connection. Neither mensagem nor info replies
 * to the sender, and their errors are only logged.
 */
package br.com.evdenia.comandos;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.log.ServerLog;
import br.com.evdenia.model.Cliente;
import br.com.evdenia.model.Mensagem;
import br.com.evdenia.model.Suporte;
import br.com.evdenia.requisicao.Consulta;
import br.com.evdenia.webservice.WebService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CmdSuporte extends CmdPadrao{

	public CmdSuporte(Suporte suporte,JSONObject json){
		super(suporte,json);
	}
	
	public void process() {
		if(getJson().has("operacao")){
			if(getJson().getString("operacao").equals("registrar")){
				this.registrar();
			}else if(getJson().getString("operacao").equals("mensagem")){
				mensagem();
			}else if(getJson().getString("operacao").equals("info")){
				info();
			}
			else{
				this.erro(this.getSuporte(),"Comando no formado inválido.");
			}
		}else{
			this.erro(this.getSuporte(),"O comando de suporte precisa de uma operação.");
		}  
	}
	
	/**
	 * Acts only when both fields are present and the target attendant is connected. The message is
	 * saved remotely first, and only a reply with success true queues a Mensagem carrying the
	 * server's id and inclusao plus the sender's identity, marked as not yet sent.
	 */
	private void mensagem(){
		try{
			JSONObject json=this.getJson();
	    	if(json.has("atendente")&&json.has("mensagem")){
	    		Cliente c=Servidor.clienteById(json.getInt("atendente"));
		        if(c!=null) {
		        	WebService service = new WebService();
					List<NameValuePair> params = new ArrayList<NameValuePair>(3);
					params.add(new BasicNameValuePair("origem", ""));
					params.add(new BasicNameValuePair("destino", json.getInt("atendente")+""));
					params.add(new BasicNameValuePair("mensagem", getJson().getString("mensagem")));
					params.add(new BasicNameValuePair("empresa", this.getSuporte().getEmpresa()));
					params.add(new BasicNameValuePair("usuario", this.getSuporte().getUsuario()));
					params.add(new BasicNameValuePair("ip", this.getSuporte().getIp()));
					String resultado = service.postFileContent("mensagens/inserir",params);
		    		JSONObject retorno=new JSONObject(resultado);
		    		if(retorno.has("success")){
		    			if(retorno.getBoolean("success")){
		    				Mensagem m=new Mensagem();
		    				m.setId(retorno.getInt("id"));
		    				m.setAtendente( json.getInt("atendente"));
		    				m.setMensagem( json.getString("mensagem"));
		    				m.setInclusao(retorno.getString("inclusao"));
		    				m.setEmpresa(this.getSuporte().getEmpresa());
		    				m.setIp(this.getSuporte().getIp());
		    				m.setComputador(this.getSuporte().getComputador());
		    				m.setUsuario(this.getSuporte().getUsuario());
		    				m.setEnviado(false);
		    				m.setExterno(true);
		    				Servidor.LISTAMENSAGEMOFF.add(m);
		    			}
		    		}
		    	}
	    	}
		}catch(Exception e){
			ServerLog.write(e.getMessage());
	    }	
	}
	
	/**
	 * Passes the request's "info" object unchanged to the attendant as SUPORTE/INFO; an absent or
	 * disconnected attendant gets nothing.
	 */
	private void info(){
		try{
			JSONObject json=this.getJson();
			if(json.has("atendente")){
				Cliente c=Servidor.clienteById(json.getInt("atendente"));
				if(c!=null) {
					Consulta consulta = new Consulta();
					consulta.setRequisicao("SUPORTE");
					consulta.setOperacao("INFO");
					JSONObject retorno_consulta=json.getJSONObject("info");
					consulta.setConsulta(retorno_consulta);
					send(c,consulta.getJSON().toString());
				}	
			}
		}catch(Exception e){
			ServerLog.write(e.getMessage());
	    }
	}
	
	/**
	 * First drops registrations with the same empresa, computador, usuario and ip, then stamps
	 * those values on this connection. A missing field throws, the exception is logged, and the
	 * remaining setters do not run.
	 */
	private void registrar(){
		try{
			// Iterating from the end keeps indexes valid while entries are removed.
			for(int i=Servidor.LISTASUPORTE.size()-1;i>=0;i--){
			    Suporte sup=Servidor.LISTASUPORTE.get(i);
				if(sup.getEmpresa().equals(this.getJson().getString("empresa"))&&sup.getComputador().equals(this.getJson().getString("computador"))&&sup.getUsuario().equals(this.getJson().getString("usuario"))&&sup.getIp().equals(this.getJson().getString("ip"))){
					Servidor.LISTASUPORTE.remove(sup);
				}
			}
			this.getSuporte().setIp(this.getJson().getString("ip"));
			this.getSuporte().setComputador(this.getJson().getString("computador"));
			this.getSuporte().setEmpresa(this.getJson().getString("empresa"));
			this.getSuporte().setUsuario(this.getJson().getString("usuario"));
		}catch(Exception e){
			ServerLog.write(e.getMessage());
	    }
		
		// This second pass runs even after a failure above and removes entries with closed sockets
		// or an empty usuario. Removing the same object twice does no harm, because the second
		// call finds nothing.
		for(int i=Servidor.LISTASUPORTE.size()-1;i>=0;i--){
            try {
            	Suporte sup=Servidor.LISTASUPORTE.get(i);
            	if(sup.getSocket().isClosed()){
					Servidor.LISTASUPORTE.remove(sup);
				}
				if(sup.getUsuario().length()==0){
					Servidor.LISTASUPORTE.remove(sup);
				}
    		} catch (Exception e) {
    			ServerLog.write(e.getMessage());
    		}
		}    		
	}


}
