package br.com.evdenia.requisicao;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsultaLista  {
	/**
	* Nome/Identificação da transação enviada
	*/
	private String requisicao;
	private String operacao;
	/**
	 * Same shape as Consulta, except consulta holds a JSONArray.
	 */
	private JSONArray consulta;
	
	public ConsultaLista() {	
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
		// Builds a new object on each call. org.json drops null-valued keys, so unset fields,
		// including consulta, are left out.
		JSONObject ret = new JSONObject();
		ret.put("requisicao", this.requisicao);
		ret.put("operacao", this.operacao);
		ret.put("consulta", this.consulta);
		return ret;
	}

	public void setConsulta(JSONArray consulta) {
		this.consulta = consulta;
	}

	public JSONArray getConsulta() {
		return this.consulta;
	}

	public void setOperacao(String operacao) {
		this.operacao = operacao;
	}

	public String getOperacao() {
		return this.operacao;
	}
}
