// STAND-IN, not the real servers: one small HTTP server on 127.0.0.1 that plays the three outside
// servers the help-desk server posts to, so that it can be run and tested here:
//   web service    http://127.0.0.1:PORT/services/index.php/<area>/<acao>
//   phone server   http://127.0.0.1:PORT/services/index.php/ligacoes/listar (the file ligacoes.json
//                  in the working directory, reread on every call, so the calls can change)
//   backup server  http://127.0.0.1:PORT/gerenciador/index.php (action BANCOS, LISTAR, RESTAURAR)
// Its data lives in memory, seeded below, and every answer is computed from it and the request.
// Start: java stubs/ServidoresExternos.java [porta]   (porta defaults to 18080)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServidoresExternos {

	static final String[] PERMISSOES = { "exibir_fila_ligacoes", "exibir_ligacoes_retorno", "listar_conexoes_externas_tcp",
			"enviar_broadcast", "cancelar_qualquer_atendimento", "canelar_atendimento_espera", "inibir_aviso_fila_espera",
			"permitir_alertar_visualmente", "bloquear_outro_usuario", "inserir_ligacao", "atribuir_ligacao", "finalizar_ligacao",
			"rejeitar_atendimento", "manipular_logsistema", "suporte_vendasweb", "exibir_todas_ligacoes_pendentes", "permitir_debug",
			"desconectar_usuario", "alterar_fila_espera", "fechar_aplicacao", "visualizar_versao", "exibir_fabrica_ligacao_estacionada",
			"cancelar_ligacao", "ouvir_ligacao", "desligar_ligacao", "proprias_ligacoes", "terminal" };

	static List<Map<String, Object>> usuarios = new ArrayList<>(), conexoes = new ArrayList<>(), fabricas = new ArrayList<>(),
			agenda = new ArrayList<>(), mensagens = new ArrayList<>(), ajudas = new ArrayList<>(), bancos = new ArrayList<>(),
			backups = new ArrayList<>();
	static int proximoId = 100;

	public static void main(String[] args) throws Exception {
		usuario(1, "ana", "ana123", 1, "201", PERMISSOES);
		usuario(2, "bruno", "bruno123", 1, "202", "exibir_fila_ligacoes", "proprias_ligacoes");
		usuario(3, "carla", "carla123", 2, "203", "canelar_atendimento_espera");
		// Waiting (A), in progress (I) and finished (F) connections of customers' support programs.
		conexao(10, "Padaria Central", "joao", "A", 0);
		conexao(11, "Padaria Central", "maria", "A", 0);
		conexao(12, "Mercado Bom Preco", "pedro", "I", 2);
		conexao(13, "Mercado Bom Preco", "paulo", "F", 1);
		conexao(14, "Farmacia Saude", "rita", "A", 0);
		conexao(15, "Farmacia Saude", "lucas", "A", 0);
		conexao(16, "Padaria Central", "marta", "A", 0);
		conexao(17, "Padaria Central", "joao", "F", 1);
		conexao(18, "Mercado Bom Preco", "tiago", "F", 2);
		fabricas.add(obj("codigo", "1001", "nome", "Padaria Central"));
		fabricas.add(obj("codigo", "1002", "nome", "Mercado Bom Preco"));
		fabricas.add(obj("codigo", "2001", "nome", "Farmacia Saude"));
		agenda.add(obj("id", 1, "nome", "Padaria Central - caixa", "telefone", "1133334444", "fabrica", "1001"));
		bancos.add(obj("codfab", "1001", "nome", "PADARIA.FDB"));
		bancos.add(obj("codfab", "1002", "nome", "MERCADO.FDB"));
		backups.add(obj("codfab", "1001", "arquivo", "PADARIA_20261201.FBK", "data", "2026-12-01"));
		backups.add(obj("codfab", "1001", "arquivo", "PADARIA_20261208.FBK", "data", "2026-12-08"));
		backups.add(obj("codfab", "1002", "arquivo", "MERCADO_20261205.FBK", "data", "2026-12-05"));
		ajudas.add(obj("id", 1, "tecnico", 2, "tecnicosuporte", 1, "descricao", "Duvida no fechamento", "situacao", "F"));

		int porta = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/", ServidoresExternos::atender);
		server.start();
		System.out.println("Stand-in listening on 127.0.0.1:" + porta);
	}

	static void usuario(int id, String nome, String senha, int grupo, String ramal, String... permitidas) {
		Map<String, Object> permissoes = new LinkedHashMap<>();
		for (String p : PERMISSOES) {
			permissoes.put(p, false);
		}
		for (String p : permitidas) {
			permissoes.put(p, true);
		}
		usuarios.add(obj("id", id, "usuario", nome, "senha", senha, "grupo", grupo, "ramal", ramal, "ausente", false,
				"programador", id == 2, "administracao", id == 1, "externo", false, "ramal_dinamico", false, "tipo_ausencia", "",
				"permissoes", permissoes));
	}

	static void conexao(int id, String empresa, String usuario, String situacao, int atendente) {
		conexoes.add(obj("id", id, "empresa", empresa, "usuario", usuario, "computador", "CAIXA01", "situacao", situacao,
				"atendente", atendente, "inicio", "", "fim", "", "tempo", "", "descricao", ""));
	}

	static synchronized void atender(HttpExchange troca) {
		try {
			Map<String, String> p = new HashMap<>();
			String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String par : corpo.split("&")) {
				if (par.contains("=")) {
					String[] kv = par.split("=", 2);
					p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
			String caminho = troca.getRequestURI().getPath();
			Object resposta;
			if (caminho.equals("/gerenciador/index.php")) {
				resposta = backup(p);
			} else if (caminho.startsWith("/services/index.php/")) {
				resposta = servico(caminho.substring("/services/index.php/".length()), p);
			} else {
				resposta = null;
			}
			if (resposta == null) {
				resposta = obj("success", false, "message", "Endereço desconhecido: " + caminho);
			}
			byte[] dados = (resposta instanceof String ? (String) resposta : json(resposta)).getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, dados.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(dados);
			}
		} catch (Exception e) {
			e.printStackTrace();
			troca.close();
		}
	}

	static Object servico(String acao, Map<String, String> p) throws Exception {
		switch (acao) {
		case "ligacoes/listar":
			File ligacoes = new File("ligacoes.json");
			return ligacoes.exists() ? new String(Files.readAllBytes(ligacoes.toPath()), StandardCharsets.UTF_8) : "[]";
		case "usuarios/login":
			for (Map<String, Object> u : usuarios) {
				if (u.get("usuario").equals(p.get("usuario")) && u.get("senha").equals(p.get("senha"))) {
					return obj("success", true, "id", u.get("id"), "usuario", u.get("usuario"), "grupo", u.get("grupo"),
							"permissoes", u.get("permissoes"));
				}
			}
			return obj("success", false, "message", "Usuário ou senha inválidos.");
		case "usuarios/quadro":
			List<Object> quadro = new ArrayList<>();
			for (Map<String, Object> u : usuarios) {
				Map<String, Object> item = new LinkedHashMap<>(u);
				item.remove("senha");
				item.remove("permissoes");
				item.put("atendimentos", filtrar(conexoes, "situacao", "I", "atendente", u.get("id")).size());
				quadro.add(item);
			}
			return quadro;
		case "atendimentos/pendentescompleto":
			return obj("atendente", num(p.get("atendente")), "espera", filtrar(conexoes, "situacao", "A"), "pendentes",
					filtrar(conexoes, "situacao", "P", "atendente", num(p.get("atendente"))));
		case "atendimentos/atendimentosusuario":
			return filtrar(conexoes, "situacao", "I", "atendente", num(p.get("atendente")));
		case "atendimentos/situacao":
			Map<String, Object> c = achar(conexoes, p.get("id"));
			return c == null ? obj("success", false, "message", "Conexão não encontrada.") : obj("id", c.get("id"), "situacao", c.get("situacao"));
		case "atendimentos/iniciaratendimento":
			c = achar(conexoes, p.get("idconexao"));
			if (c == null || !c.get("situacao").equals("A")) {
				return obj("success", false, "message", "Esse atendimento não está em espera.");
			}
			c.put("situacao", "I");
			c.put("atendente", num(p.get("atendente")));
			c.put("inicio", p.get("horainicio"));
			return obj("success", true, "id", c.get("id"), "empresa", c.get("empresa"), "usuario", c.get("usuario"));
		case "atendimentos/cancelartecnico":
			return alterar(p.get("idconexao"), "situacao", "C");
		case "atendimentos/alterarpendente":
			return alterar(p.get("idconexao"), "situacao", "P");
		case "atendimentos/finalizarhora":
			return alterar(p.get("idconexao"), "tempo", p.get("tempo"));
		case "atendimentos/finalizar":
			alterar(p.get("idconexao"), "fim", p.get("horafim"));
			return alterar(p.get("idconexao"), "situacao", "F");
		case "atendimentos/finalizartecnico":
			c = achar(conexoes, p.get("idconexao"));
			if (c == null) {
				return obj("success", false, "message", "Conexão não encontrada.");
			}
			for (String campo : new String[] { "descricao", "tipo", "solicitacao", "previsao", "programador", "tipo_atendimento" }) {
				c.put(campo, p.get(campo));
			}
			c.put("situacao", "F");
			return obj("success", true, "id", c.get("id"));
		case "atendimentos/historico":
			List<Object> historico = new ArrayList<>();
			for (Map<String, Object> h : filtrar(conexoes, "situacao", "F")) {
				if (((String) h.get("empresa")).contains(p.get("empresa"))) {
					historico.add(h);
				}
			}
			return obj("pagina", num(p.get("pagina")), "total", historico.size(), "atendimentos", pagina(historico, p.get("pagina")));
		case "atendimentos/pesquisafabrica":
			List<Object> achadas = new ArrayList<>();
			for (Map<String, Object> f : fabricas) {
				if (((String) f.get("codigo")).contains(p.get("chave"))
						&& ((String) f.get("nome")).toLowerCase().contains(p.get("nome").toLowerCase())) {
					achadas.add(f);
				}
			}
			return obj("pagina", num(p.get("pagina")), "total", achadas.size(), "fabricas", pagina(achadas, p.get("pagina")));
		case "agendafone/inserir":
			if (p.get("nome").trim().isEmpty()) {
				return obj("success", false, "message", "Informe o nome do contato.");
			}
			Map<String, Object> contato = obj("id", proximoId++, "nome", p.get("nome"), "telefone", p.get("telefone"), "fabrica", p.get("fabrica"));
			agenda.add(contato);
			return obj("success", true, "id", contato.get("id"));
		case "agendafone/editar":
			contato = achar(agenda, p.get("id"));
			if (contato == null) {
				return obj("success", false, "message", "Contato não encontrado.");
			}
			contato.put("nome", p.get("nome"));
			contato.put("telefone", p.get("telefone"));
			contato.put("fabrica", p.get("fabrica"));
			return obj("success", true, "id", contato.get("id"));
		case "agendafone/pesquisar":
			List<Object> contatos = new ArrayList<>();
			for (Map<String, Object> a : agenda) {
				if (((String) a.get("nome")).toLowerCase().contains(p.get("nome").toLowerCase())
						&& ((String) a.get("telefone")).contains(p.get("telefone")) && ((String) a.get("fabrica")).contains(p.get("fabrica"))) {
					contatos.add(a);
				}
			}
			return obj("success", true, "resultado", contatos);
		case "agendafone/numeros":
			return obj("success", true, "resultado", filtrar(agenda, "fabrica", p.get("fabrica")));
		case "agendafone/excluir":
			contato = achar(agenda, p.get("id"));
			if (contato == null) {
				return obj("success", false, "message", "Contato não encontrado.");
			}
			agenda.remove(contato);
			return obj("success", true, "id", contato.get("id"));
		case "mensagens/inserir":
			if (p.get("mensagem").trim().isEmpty()) {
				return obj("success", false, "message", "A mensagem está vazia.");
			}
			Map<String, Object> m = mensagem(num(p.get("origem")), num(p.get("destino")), p.get("mensagem"));
			return obj("success", true, "id", m.get("id"), "inclusao", m.get("inclusao"));
		case "mensagens/broadcast":
			List<Object> enviadas = new ArrayList<>();
			for (Map<String, Object> u : filtrar(usuarios, "grupo", num(p.get("grupo")))) {
				enviadas.add(mensagem(num(p.get("origem")), (Integer) u.get("id"), p.get("mensagem")));
			}
			return enviadas;
		case "ajuda/iniciar":
			if (achar(usuarios, p.get("tecnicosuporte")) == null || p.get("tecnico").equals(p.get("tecnicosuporte"))) {
				return obj("success", false, "message", "Técnico de suporte inválido.");
			}
			Map<String, Object> ajuda = obj("id", proximoId++, "tecnico", num(p.get("tecnico")), "tecnicosuporte",
					num(p.get("tecnicosuporte")), "descricao", p.get("descricao"), "situacao", "I");
			ajudas.add(ajuda);
			return obj("success", true, "id", ajuda.get("id"), "tecnico", ajuda.get("tecnicosuporte"));
		case "ajuda/historico":
			List<Object> lista = new ArrayList<>();
			for (Map<String, Object> a : ajudas) {
				int tecnico = num(p.get("tecnico"));
				if ((tecnico <= 0 || a.get("tecnico").equals(tecnico) || a.get("tecnicosuporte").equals(tecnico))
						&& (p.get("situacao").isEmpty() || a.get("situacao").equals(p.get("situacao")))) {
					lista.add(a);
				}
			}
			return obj("pagina", num(p.get("pagina")), "total", lista.size(), "ajudas", pagina(lista, p.get("pagina")));
		case "ajuda/finalizar":
			ajuda = achar(ajudas, p.get("id"));
			if (ajuda == null) {
				return obj("success", false, "message", "Suporte interno não encontrado.");
			}
			ajuda.put("situacao", "F");
			ajuda.put("solucao", p.get("descricao"));
			return obj("success", true, "id", ajuda.get("id"), "tecnico", ajuda.get("tecnico"));
		case "ajuda/avaliar":
			ajuda = achar(ajudas, p.get("id"));
			if (ajuda == null) {
				return obj("success", false, "message", "Suporte interno não encontrado.");
			}
			ajuda.put("classificacao", p.get("classificacao"));
			ajuda.put("tipo", p.get("tipo"));
			return obj("success", true, "id", ajuda.get("id"), "classificacao", ajuda.get("classificacao"));
		default:
			return null;
		}
	}

	static Object backup(Map<String, String> p) {
		switch (String.valueOf(p.get("action"))) {
		case "BANCOS":
			return bancos;
		case "LISTAR":
			return filtrar(backups, "codfab", p.get("codfab"));
		case "RESTAURAR":
			for (Map<String, Object> b : filtrar(backups, "codfab", p.get("codfab"))) {
				if (b.get("arquivo").equals(p.get("backup"))) {
					b.put("restaurado", agora());
					return "Backup " + p.get("backup") + " restaurado no banco " + p.get("codfab") + ".";
				}
			}
			return "Backup " + p.get("backup") + " não encontrado.";
		default:
			return null;
		}
	}

	static Map<String, Object> mensagem(int origem, int destino, String texto) {
		Map<String, Object> m = obj("id", proximoId++, "atendente", destino, "atendente_origem", origem, "mensagem", texto, "inclusao", agora());
		mensagens.add(m);
		return m;
	}

	static Map<String, Object> alterar(String id, String campo, Object valor) {
		Map<String, Object> c = achar(conexoes, id);
		if (c == null) {
			return obj("success", false, "message", "Conexão não encontrada.");
		}
		c.put(campo, valor);
		return obj("success", true, "id", c.get("id"), campo, valor);
	}

	static List<Map<String, Object>> filtrar(List<Map<String, Object>> lista, Object... chaveValor) {
		List<Map<String, Object>> resultado = new ArrayList<>();
		for (Map<String, Object> item : lista) {
			boolean ok = true;
			for (int i = 0; i < chaveValor.length; i += 2) {
				ok &= chaveValor[i + 1].equals(item.get(chaveValor[i]));
			}
			if (ok) {
				resultado.add(item);
			}
		}
		return resultado;
	}

	static Map<String, Object> achar(List<Map<String, Object>> lista, String id) {
		List<Map<String, Object>> achados = filtrar(lista, "id", num(id));
		return achados.isEmpty() ? null : achados.get(0);
	}

	static List<Object> pagina(List<Object> lista, String pagina) {
		int inicio = Math.max(num(pagina) - 1, 0) * 10;
		return lista.subList(Math.min(inicio, lista.size()), Math.min(inicio + 10, lista.size()));
	}

	static int num(String texto) {
		try {
			return Integer.parseInt(texto.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	static String agora() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static Map<String, Object> obj(Object... chaveValor) {
		Map<String, Object> mapa = new LinkedHashMap<>();
		for (int i = 0; i < chaveValor.length; i += 2) {
			mapa.put((String) chaveValor[i], chaveValor[i + 1]);
		}
		return mapa;
	}

	static String json(Object valor) {
		if (valor instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) valor).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> e = it.next();
				sb.append(json(e.getKey())).append(':').append(json(e.getValue())).append(it.hasNext() ? "," : "");
			}
			return sb.append('}').toString();
		}
		if (valor instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) valor) {
				sb.append(sb.length() > 1 ? "," : "").append(json(item));
			}
			return sb.append(']').toString();
		}
		if (valor instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char ch : ((String) valor).toCharArray()) {
				sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 32 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
			}
			return sb.append('"').toString();
		}
		return String.valueOf(valor);
	}
}
