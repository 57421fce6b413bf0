/*
 * Handles the fabrica command, whose only operation, listar, searches factories through the web
 * service. process dispatches on "operacao"; listar requires chave, nome and pagina, posts them to
 * the "atendimentos/pesquisafabrica" endpoint and returns the reply parsed as a single JSON object
 * in a FABRICAS/LISTAR Consulta.
 */
package br.com.evdenia.comandos;

import br.com.evdenia.model.Cliente;
import br.com.evdenia.requisicao.Consulta;
import br.com.evdenia.webservice.WebService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CmdFabrica extends CmdPadrao {

	public CmdFabrica(Cliente cliente, JSONObject json) {
		super(cliente, json);
	}

	public void process() {
		if (getJson().has("operacao")) {
			if (getJson().getString("operacao").equals("listar")) {
				this.listar();
			} else {
				this.erro("Comando no formado inválido.");
			}
		} else {
			this.erro("O comando backup precisa de uma opera\ufffd\ufffdo.");
		}

	}

	public void listar() {
		if (!getJson().has("chave")) {
			this.erro("É necessário informar a chave. ");
		} else if (!getJson().has("nome")) {
			this.erro("É necessário informar o nome.");
		} else if (!getJson().has("pagina")) {
			this.erro("É necessário informar a página.");
		} else {
			WebService service = new WebService();
			List<NameValuePair> params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair("chave", getJson().getString(
					"chave")));
			params.add(new BasicNameValuePair("nome", getJson().getString(
					"nome")));
			params.add(new BasicNameValuePair("pagina", getJson().getString(
					"pagina")));
			// Uses the two-argument postFileContent, not the backup-server form that the backup
			// command uses.
			String resultado = service.postFileContent(
					"atendimentos/pesquisafabrica", params);
			Consulta consulta = new Consulta();
			consulta.setRequisicao("FABRICAS");
			consulta.setOperacao("LISTAR");
			// A reply that is not a JSON object triggers a notification rather than an error
			// message.
			try {
				JSONObject item = new JSONObject(resultado);
				consulta.setConsulta(item);
				this.send(consulta.getJSON().toString());
			} catch (Exception e) {
				this.notificar("Falha ao listar as fabricas.");
			}
		}
	}

}
