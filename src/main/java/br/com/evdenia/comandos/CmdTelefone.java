package br.com.evdenia.comandos;

import br.com.evdenia.conexao.ServidorTelefone;
import br.com.evdenia.model.Cliente;
import br.com.evdenia.requisicao.ConsultaLista;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmdTelefone extends CmdPadrao {

	public CmdTelefone(Cliente cliente, JSONObject json) {
		super(cliente, json);
	}

	@Override
	public void process() {
		if (getJson().has("operacao")) {
			if (getJson().getString("operacao").equals("listar")) {
				ConsultaLista consulta = new ConsultaLista();
				consulta.setRequisicao("TELEFONE");
				consulta.setOperacao("PHONESTATUS");
				consulta.setConsulta(ServidorTelefone.phoneStatus.isEmpty() ? new JSONArray() : new JSONArray(ServidorTelefone.phoneStatus));
				this.send(consulta.getJSON().toString());
			} else {
				this.erro("Comando no formado inválido.");
			}
		} else {
			this.erro("O comando telefone precisa de uma operação.");
		}
	}
}
