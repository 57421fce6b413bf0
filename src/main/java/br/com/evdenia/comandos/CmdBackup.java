/*
 * Handles the backup command for a logged-in client. process picks a handler from the request's
 * "operacao" field, and each handler either queries the backup server through WebService or reads
 * and rewrites a local JSON lock file. Server replies are wrapped in Consulta or ConsultaLista
 * objects tagged "BACKUP" and sent back to the same client; problems go back as erro or notificar
 * messages. The lock file holds an object whose "bloqueados" array lists usuario/banco pairs, and
 * it is reread from disk on every call, so each handler sees what earlier commands wrote. A
 * restore is refused while another user holds a lock on that database.
 */
package br.com.evdenia.comandos;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.model.Atendente;
import br.com.evdenia.model.Cliente;
import br.com.evdenia.requisicao.Consulta;
import br.com.evdenia.requisicao.ConsultaLista;
import br.com.evdenia.webservice.WebService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmdBackup extends CmdPadrao {
	
	/**
	 * Path of the lock file, resolved against the working directory of the process when each
	 * command object is created.
	 */
	private String arquivoBloqueio=System.getProperty("user.dir")+"/bloqueio.json";

	public CmdBackup(Cliente cliente, JSONObject json) {
		super(cliente, json);
	}

	/**
	 * A missing "operacao" and an unknown operation both answer with an error; getString is
	 * reached only after has confirms the key.
	 */
	public void process() {
		if (getJson().has("operacao")) {
			if (getJson().getString("operacao").equals("listar")) {
				this.listar();
			} else if (getJson().getString("operacao").equals("listarbackup")) {
				this.listarbackup();
			} else if (getJson().getString("operacao").equals("restaurar")) {
				this.restaurar();
			} else if (getJson().getString("operacao").equals("bloquear")) {
				this.bloquear();
			} else if (getJson().getString("operacao").equals("desbloquear")) {
				this.desbloquear();
			} else if (getJson().getString("operacao").equals("selecionar")) {
				this.selecionar();
			} else if (getJson().getString("operacao").equals("bloqueados")) {
				this.bloqueados();
			} else {
				this.erro("Comando no formado inválido.");
			}
		} else {
			this.erro("O comando backup precisa de uma operação.");
		}

	}

	/**
	 * Asks the backup server for its database list with an empty codfab and forwards the returned
	 * array as a BANCOS list; a reply that is not a JSON array yields an error message instead.
	 */
	public void listar() {
		WebService service = new WebService();
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("action", "BANCOS"));
		params.add(new BasicNameValuePair("codfab", ""));
		String resultado = service.postFileContent(true,
				Servidor.CONFIG.getBackupServer(), params);
		ConsultaLista consulta = new ConsultaLista();
		consulta.setRequisicao("BACKUP");
		consulta.setOperacao("BANCOS");
		try {
			JSONArray item = new JSONArray(resultado);
			consulta.setConsulta(item);
			this.send(consulta.getJSON().toString());
		} catch (JSONException e) {
			this.erro("Falha ao listar os os bancos de dados.");
		}
	}

	/**
	 * Lists the backup files of one database by passing the request's "chave" as codfab; any parse
	 * failure becomes a notification suggesting the backup server may be off.
	 */
	public void listarbackup() {
		if (getJson().has("chave")) {
			WebService service = new WebService();
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("action", "LISTAR"));
			params.add(new BasicNameValuePair("codfab", getJson().getString(
					"chave")));
			String resultado = service.postFileContent(true,
					Servidor.CONFIG.getBackupServer(), params);

			ConsultaLista consulta = new ConsultaLista();
			consulta.setRequisicao("BACKUP");
			consulta.setOperacao("BACKUPS");
			try {
				JSONArray item = new JSONArray(resultado);
				consulta.setConsulta(item);
				this.send(consulta.getJSON().toString());
			} catch (Exception e) {
				this.notificar("Falha ao listar os arquivos de backups. Verifique se o servidor de backup esta ligado.");
			}
		} else {
			this.erro("É necessário informar a chave do banco.");
		}
	}

	/**
	 * Checks run in order: chave, then backup, then the lock file. The restore request is sent
	 * only when no other user holds a lock on that database, and the raw server reply comes back
	 * unparsed under "chave" in a RESTAURAR result.
	 */
	private void restaurar() {
		if (!getJson().has("chave")) {
			this.erro("É necessário informar o codigo da fábrica.");
		} else if (!getJson().has("backup")) {
			this.erro("É necessário informar o arquivo de backup.");
		} else if (this.bloqueado(getJson().getString("chave"), getCliente()
				.getId())) {
			this.notificar("Esse banco de dados foi bloqueado pelo usuário x");
		} else {
			WebService service = new WebService();
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("action", "RESTAURAR"));
			params.add(new BasicNameValuePair("codfab", getJson().getString(
					"chave")));
			params.add(new BasicNameValuePair("backup", getJson().getString(
					"backup")));
			String resposta = service.postFileContent(true, Servidor.CONFIG
					.getBackupServer(), params);
			Consulta consulta = new Consulta();
			consulta.setRequisicao("BACKUP");
			consulta.setOperacao("RESTAURAR");
			JSONObject item = new JSONObject();
			item.put("chave", resposta);
			consulta.setConsulta(item);
			this.send(consulta.getJSON().toString());
		}
	}
	
	/**
	 * Reads the whole lock file and parses it as one JSON object. A missing or unreadable file
	 * sends a notification and yields an empty object, as does an empty file, so callers treat
	 * both as having no locks. Malformed content throws JSONException from new JSONObject to the
	 * caller.
	 */
	private JSONObject getBloqueios(){
		String buffer="";
		 try {
			 BufferedReader leitor=new BufferedReader(new FileReader(arquivoBloqueio));
			 while ( leitor.ready() ) {			
				 String linha=leitor.readLine();
				 // Each line is prefixed with a newline, so a one-line file gives a buffer that
				 // starts with a newline; the JSON parser ignores that whitespace.
				 buffer=buffer+"\n"+linha;
			 }
			 leitor.close();
		 }catch ( Exception e ) {
	       this.notificar("Falha ao carregar os bloqueios."+e.getMessage());
		 }
		 if(buffer.length()>0){
			 return new JSONObject(buffer);
		 }else{
			 return new JSONObject();
		 }
	}

	/**
	 * Returns only the databases locked by the calling client, as a BLOQUEADOS list; with no file
	 * or no entries the list is empty.
	 */
	private void bloqueados() {
		JSONObject bloqueios=this.getBloqueios();
		JSONArray resultado=new JSONArray();
		if(bloqueios.has("bloqueados")){
			JSONArray lista=bloqueios.getJSONArray("bloqueados");
			for(int i=0;i<lista.length();i++){
				JSONObject item=lista.getJSONObject(i);
				// getInt also accepts the string ids that bloquear writes, because org.json
				// converts numeric strings.
				if(item.getInt("usuario")==getCliente().getId()){
					resultado.put(item.getString("banco"));
				}
			}
		}
		ConsultaLista consulta = new ConsultaLista();
		consulta.setRequisicao("BACKUP");
		consulta.setOperacao("BLOQUEADOS");		
		consulta.setConsulta(resultado);	
		this.send(consulta.getJSON().toString());
		
	}

	/**
	 * Removes the caller's own lock on the named database and rewrites the whole file. A matching
	 * lock held by someone else produces a notification naming that attendant, or the raw id when
	 * no connected attendant matches; when no entry names the database, nothing is sent.
	 */
	private void desbloquear() {
		if(!this.preenchido("banco")){
			this.erro("É necessário informar o banco.");			
		}else{
			JSONObject bloqueios=this.getBloqueios();
			if(bloqueios.has("bloqueados")){
				JSONArray lista=bloqueios.getJSONArray("bloqueados");
				for(int i=0;i<lista.length();i++){
					JSONObject item=lista.getJSONObject(i);
					if(item.getString("banco").equals(getJson().getString("banco"))){
						if(item.getInt("usuario")==getCliente().getId()){
							 // The return after this removal means the loop never continues over
							 // shifted indexes.
							 lista.remove(i);	 
							 File arquivo=new File(arquivoBloqueio);
							 try {	
								 FileOutputStream fos=new FileOutputStream(arquivo);
								 fos.write(bloqueios.toString().getBytes());
								 fos.close();
							 } catch ( Exception e ) {
							       this.notificar("Falha ao desbloquear o banco de dados."+e.getMessage());
							 }							
							 Consulta consulta = new Consulta();
							 consulta.setRequisicao("BACKUP");
							 consulta.setOperacao("DESBLOQUEAR");		
							 consulta.setConsulta(new JSONObject());	
							 this.send(consulta.getJSON().toString());	 
							 return;
						}else{
							Atendente atendente=this.getAtendente(item.getInt("usuario"));
							this.notificar("Não foi possível desbloquear esse banco de dados. Ele foi bloqueado pelo atendente "+(atendente!=null?atendente.getUsuario():item.get("usuario"))+".");	
						}						
					}
				}
			}
		}
	}

	/**
	 * Adds a lock for the caller unless an entry already names the same database. In that case it
	 * notifies whether the caller or another attendant holds it and leaves the file untouched. The
	 * first lock creates the "bloqueados" array, and the file is truncated and rewritten from the
	 * in-memory object.
	 */
	private void bloquear() {
		if(this.preenchido("banco")){
			JSONObject bloqueios=this.getBloqueios();
			try{
				JSONObject bloqueio=new JSONObject();
				// The id is stored as a string, e.g. 7 becomes "7"; readers compare it with
				// getInt.
				bloqueio.put("usuario", getCliente().getId()+"");
				bloqueio.put("banco",  getJson().getString("banco"));
				if(bloqueios.has("bloqueados")){
					JSONArray lista=bloqueios.getJSONArray("bloqueados");
					for(int i=0;i<lista.length();i++){
						JSONObject item=lista.getJSONObject(i);
						if(item.getString("banco").equals(getJson().getString("banco"))){
							if(item.getInt("usuario")==getCliente().getId()){
								this.notificar("Vocé ja bloqueou esse banco de dados.");
							}else{
								Atendente atendente=this.getAtendente(item.getInt("usuario"));
								this.notificar("Esse banco de dados foi bloqueado pelo atendente "+(atendente!=null?atendente.getUsuario():item.get("usuario"))+".");							
							}
							return;							
						}
					}
					lista.put(bloqueio);
				}else{
					JSONArray lista=new JSONArray();
					lista.put(bloqueio);
					bloqueios.put("bloqueados", lista);
				}
				File arquivo=new File(arquivoBloqueio);
				FileOutputStream fos=new FileOutputStream(arquivo);
				fos.write(bloqueios.toString().getBytes());
				fos.close();
			}catch ( Exception e ) {
			       this.notificar("Falha ao carregar os bloqueios."+e.getMessage());
			}
		}else{
			this.erro("É necessário informar o banco.");			
		}
	}
	
	/**
	 * Linear search of the shared attendant list by id; returns null when no entry matches.
	 */
	private Atendente getAtendente(int id){
		for(int i=0;i<Servidor.LISTAATENDENTES.size();i++){
			Atendente atendente=Servidor.LISTAATENDENTES.get(i);
			if(atendente.getId()==id){
				return atendente;
			}
		}
		return null;	
	}

	/**
	 * Lets the client select a database unless another user has it locked. In that case it
	 * notifies only when the locker is a known attendant and otherwise returns silently. Locks
	 * held by the caller do not block.
	 */
	private void selecionar() {
		JSONObject bloqueios=this.getBloqueios();
		if(bloqueios.has("bloqueados")){
			JSONArray lista=bloqueios.getJSONArray("bloqueados");
			for(int i=0;i<lista.length();i++){
				JSONObject item=lista.getJSONObject(i);
				if((item.getInt("usuario")!=getCliente().getId())&&(item.getString("banco").equals(getJson().getString("banco")))){
					Atendente atendente=this.getAtendente(item.getInt("usuario"));
					if(atendente!=null){
						this.notificar("O banco informado esta em uso pelo usuário "+atendente.getUsuario()+".");
					}
					return;
				}
			}
		}
		Consulta consulta = new Consulta();
		consulta.setRequisicao("BACKUP");
		consulta.setOperacao("SELECIONAR");		
		JSONObject item=new JSONObject();     
		consulta.setConsulta(item);
		item.put("banco", getJson().getString("banco"));
		this.send(consulta.getJSON().toString());			
	}

	/**
	 * True only when some entry locks banco for a different user; for example, usuario 3 checking
	 * a database that only it has locked gets false.
	 */
	private boolean bloqueado(String banco, int usuario) {
		JSONObject bloqueios=this.getBloqueios();
		if(bloqueios.has("bloqueados")){
			JSONArray lista=bloqueios.getJSONArray("bloqueados");
			for(int i=0;i<lista.length();i++){
				JSONObject item=lista.getJSONObject(i);
				if(item.getString("banco").equals(banco)&&item.getInt("usuario")!=usuario){
					return true;
				}
			}
		}
		return false;
	}

}
