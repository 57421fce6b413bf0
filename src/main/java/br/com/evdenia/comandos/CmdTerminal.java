package br.com.evdenia.comandos;

import br.com.evdenia.conexao.ServidorComandos;
import br.com.evdenia.model.Cliente;

import org.json.JSONObject;

public class CmdTerminal extends CmdPadrao {

	public CmdTerminal(Cliente cliente, JSONObject json) {
		super(cliente, json);
	}

	@Override
	public void process() {
		if (!getCliente().getPermissoes().terminal) {
			this.semPermissao();
		} else if (getJson().has("operacao")) {
			if (getJson().getString("operacao").equals("executar")) {
				if (this.preenchido("linha")) {
					new ServidorComandos(getJson().getString("linha").split(" ")).start();
				} else {
					this.erro("É necessário informar a linha.");
				}
			} else {
				this.erro("Comando no formado inválido.");
			}
		} else {
			this.erro("O comando terminal precisa de uma operação.");
		}
	}
}
