package br.com.evdenia.requisicao;

import org.json.JSONObject;

public class Solicitacao  {
	/**
	* Nome/Identificação da transação enviada
	*/
	private String requisicao;
	private String mensagem;
	
	public Solicitacao() {
	}

	/**
	* Setar nome/identificação da transação
	*/
	public void setRequisicao(String requisicao) {
		this.requisicao = requisicao;
	}

	/**
	* Retornar nome/identificação da transação
	*/
	public String getRequisicao() {
		return this.requisicao;
	}

	/**
	* Retorna toda a representação da transação em json
	*/
	public JSONObject getJSON() {
		// Builds a new object on each call. org.json drops null-valued keys, so an unset
		// requisicao or mensagem is left out rather than written as null.
		JSONObject ret = new JSONObject();
		ret.put("requisicao", this.requisicao);
		ret.put("mensagem", this.mensagem);
		return ret;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	public String getMensagem() {
		return this.mensagem;
	}
}
