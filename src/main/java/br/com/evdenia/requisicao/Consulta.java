package br.com.evdenia.requisicao;

import org.json.JSONObject;

/**
 * Request carrying a transaction name, an operation and an optional consulta JSON object.
 */
public class Consulta  {
	/**
	* Nome/Identificação da transação enviada
	*/
	private String requisicao;
	private String operacao;
	private JSONObject consulta = null;
	
	public Consulta() {	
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
		// Builds a new object on each call. org.json drops a key whose value is null, so an unset
		// requisicao or operacao is left out.
		JSONObject ret = new JSONObject();
		ret.put("requisicao", this.requisicao);
		ret.put("operacao", this.operacao);
		if (consulta != null)
			ret.put("consulta", this.consulta);
		return ret;
	}

	public void setConsulta(JSONObject consulta) {
		this.consulta = consulta;
	}

	public JSONObject getConsulta() {
		return this.consulta;
	}

	public void setOperacao(String operacao) {
		this.operacao = operacao;
	}

	public String getOperacao() {
		return this.operacao;
	}
}
