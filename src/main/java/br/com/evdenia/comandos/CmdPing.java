/*
 * Answers a client ping with a PING request whose message is "pong", sent through the shared
 * encoded send path.
 */
package br.com.evdenia.comandos;

import br.com.evdenia.model.Cliente;
import br.com.evdenia.requisicao.Solicitacao;

import org.json.JSONObject;

public class CmdPing extends CmdPadrao {
	
	public CmdPing(Cliente cliente,JSONObject json){
		super(cliente,json);
	}
	
	public void response(){
		Solicitacao solicitacao=new Solicitacao();
		solicitacao.setRequisicao("PING");
		solicitacao.setMensagem("pong");
		send(this.getCliente(),solicitacao.getJSON().toString());
	}

}
