/*
 * Tells a client that sent a command before logging in that it must log in first.
 */
package br.com.evdenia.comandos;

import br.com.evdenia.model.Cliente;

import org.json.JSONObject;

public class CmdLogin extends CmdPadrao {

	public CmdLogin(Cliente cliente, JSONObject json) {
		super(cliente, json);
	}
	
	public void invalidLogin(){
		this.erro("É necessário efetuar o login para executar comandos.");
	}
}
