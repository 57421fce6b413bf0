package br.com.evdenia.comandos;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.conexao.ServidorMensagens;
import br.com.evdenia.log.ServerLog;
import br.com.evdenia.model.Atendente;
import br.com.evdenia.model.Cliente;
import br.com.evdenia.model.Mensagem;
import br.com.evdenia.model.Permissao;
import br.com.evdenia.requisicao.Consulta;
import br.com.evdenia.requisicao.ConsultaLista;
import br.com.evdenia.webservice.WebService;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CmdUsuarios extends CmdPadrao {

	private static String mensagensGravadas = "[]";

	public CmdUsuarios(Cliente cliente, JSONObject json) {
		super(cliente, json);
	}

	@Override
	public void process() {
		if (getJson().has("operacao")) {
			if (getJson().getString("operacao").equals("login") || getJson().getString("operacao").equals("relogin")) {
				this.login();
			} else if (getJson().getString("operacao").equals("clear")) {
				this.clear();
			} else {
				this.erro("Comando no formado inválido.");
			}
		} else {
			this.erro("O comando usuarios precisa de uma operação.");
		}
	}

	private void login() {
		if (!this.preenchido("usuario")) {
			this.erro("É necessário informar o usuario.");
		} else if (!this.preenchido("senha")) {
			this.erro("É necessário informar a senha.");
		} else {
			getCliente().setUsuario(getJson().getString("usuario"));
			WebService service = new WebService();
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("usuario", getJson().getString("usuario")));
			params.add(new BasicNameValuePair("senha", getJson().getString("senha")));
			String resultado = service.postFileContent("usuarios/login", params);
			try {
				JSONObject item = new JSONObject(resultado);
				if (!item.getBoolean("success")) {
					this.notificar(item.getString("message"));
					return;
				}
				getCliente().setId(item.getInt("id"));
				Permissao permissoes = new Permissao();
				JSONObject lista = item.getJSONObject("permissoes");
				for (Field campo : Permissao.class.getFields()) {
					if (lista.has(campo.getName())) {
						campo.setBoolean(permissoes, lista.getBoolean(campo.getName()));
					}
				}
				getCliente().setPermissoes(permissoes);
				if (this.preenchido("ramal")) {
					getCliente().setRamal(getJson().getString("ramal"));
				}
				if (this.preenchido("versao")) {
					getCliente().setVersao(getJson().getString("versao"));
				}
				getCliente().setLogin(true);
				Consulta consulta = new Consulta();
				consulta.setRequisicao("USUARIOS");
				consulta.setOperacao("LOGIN");
				consulta.setConsulta(item);
				this.send(consulta.getJSON().toString());
			} catch (Exception e) {
				this.notificar("Falha ao efetuar o login.");
				return;
			}
			this.quadro(true);
		}
	}

	private void clear() {
		for (int i = Servidor.LISTACLIENTES.size() - 1; i >= 0; i--) {
			Cliente c = Servidor.LISTACLIENTES.get(i);
			if (c.getSocket() == null || c.getSocket().isClosed()) {
				Servidor.LISTACLIENTES.remove(c);
			}
		}
		this.quadro(false);
	}

	public void quadro(boolean forcar) {
		if (forcar || Servidor.quadro.getInicio() == -1) {
			WebService service = new WebService();
			String resultado = service.postFileContent("usuarios/quadro", new ArrayList<NameValuePair>());
			try {
				JSONArray buffer = new JSONArray(resultado);
				List<Atendente> atendentes = new ArrayList<Atendente>();
				for (int i = 0; i < buffer.length(); i++) {
					JSONObject item = buffer.getJSONObject(i);
					Atendente atendente = new Atendente();
					atendente.setId(item.optInt("id"));
					atendente.setUsuario(item.optString("usuario"));
					atendente.setAusente(item.optBoolean("ausente"));
					atendente.setProgramador(item.optBoolean("programador"));
					atendente.setAdministracao(item.optBoolean("administracao"));
					atendente.setAtendimentos(item.optInt("atendimentos"));
					atendente.setGrupo(item.optInt("grupo"));
					atendente.setRamal(item.optString("ramal"));
					atendente.setExterno(item.optBoolean("externo"));
					atendente.setRamal_dinamico(item.optBoolean("ramal_dinamico"));
					atendente.setTipo_ausencia(item.optString("tipo_ausencia"));
					atendentes.add(atendente);
				}
				Servidor.quadro.setBuffer(buffer);
				Servidor.quadro.setInicio(new Date().getTime());
				Servidor.LISTAATENDENTES = atendentes;
			} catch (Exception e) {
				ServerLog.write("Falha ao carregar o quadro: " + e.getMessage());
			}
		}
		JSONArray lista = new JSONArray();
		for (Atendente atendente : Servidor.LISTAATENDENTES) {
			Cliente c = this.logado(atendente.getId());
			atendente.setOnline(c != null);
			if (c != null) {
				atendente.setRamal(c.getRamal());
			}
			lista.put(atendente.toJSONObject());
		}
		ConsultaLista consulta = new ConsultaLista();
		consulta.setRequisicao("USUARIOS");
		consulta.setOperacao("QUADRO");
		consulta.setConsulta(lista);
		Servidor.quadroCache = consulta.getJSON().toString();
		for (int i = 0; i < Servidor.LISTACLIENTES.size(); i++) {
			Cliente c = Servidor.LISTACLIENTES.get(i);
			if (c.getLogin() && (forcar || !c.getQuadro().equals(Servidor.quadroCache))) {
				c.setQuadro(Servidor.quadroCache);
				send(c, Servidor.quadroCache);
			}
		}
	}

	private Cliente logado(int id) {
		for (int i = 0; i < Servidor.LISTACLIENTES.size(); i++) {
			Cliente c = Servidor.LISTACLIENTES.get(i);
			if (c.getId() == id && c.getLogin()) {
				return c;
			}
		}
		return null;
	}

	public void mensagensoff() {
		List<Mensagem> enviadas = new ArrayList<Mensagem>();
		JSONArray pendentes = new JSONArray();
		for (int i = 0; i < Servidor.LISTAMENSAGEMOFF.size(); i++) {
			Mensagem m = Servidor.LISTAMENSAGEMOFF.get(i);
			Cliente c = m.isEnviado() ? null : this.logado(m.getAtendente());
			if (c != null) {
				new CmdSuporteGateway(c, null).enviarMensagem(c, m);
				m.setEnviado(true);
			}
			if (m.isEnviado()) {
				enviadas.add(m);
			} else {
				pendentes.put(m.toJSONObject());
			}
		}
		Servidor.LISTAMENSAGEMOFF.removeAll(enviadas);
		if (!pendentes.toString().equals(mensagensGravadas)) {
			try {
				FileOutputStream fos = new FileOutputStream(ServidorMensagens.arquivoMensagens);
				fos.write(pendentes.toString().getBytes("UTF-8"));
				fos.close();
				mensagensGravadas = pendentes.toString();
			} catch (Exception e) {
				ServerLog.write("Falha ao gravar as mensagens: " + e.getMessage());
			}
		}
	}
}
