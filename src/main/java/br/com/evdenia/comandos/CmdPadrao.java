/*
 * Base class for the command handlers. It holds the parsed request JSON and the connection it came
 * from, either a Cliente or a Suporte, and supplies the reply helpers that subclasses call.
 * Replies go through the static send methods, which log the message, hex-encode its UTF-8 bytes,
 * append Servidor.hash of that hex text and write one line to the connection's output stream.
 * erro, notificar and messagebox wrap text in a Solicitacao tagged ERRO, NOTIFICACAO or
 * MESSAGEBOX, and their one-argument forms target the stored Cliente.
 */
package br.com.evdenia.comandos;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.log.ServerLog;
import br.com.evdenia.model.Cliente;
import br.com.evdenia.model.Suporte;
import br.com.evdenia.requisicao.Solicitacao;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

public class CmdPadrao {
	private JSONObject json;
	private Cliente cliente;
	private Suporte suporte;
	
	/**
	 * Each constructor sets only one of cliente or suporte; the one-argument helpers use
	 * getCliente, which stays null for commands built from a Suporte.
	 */
	public CmdPadrao(Cliente cliente,JSONObject json){
		this.setJson(json);
		this.setCliente(cliente);
	}
	
	public CmdPadrao(Suporte suporte,JSONObject json){
		this.setJson(json);
		this.setSuporte(suporte);		
	}
	
	/**
	 * Does nothing by default; subclasses that dispatch on "operacao" override it.
	 */
	public void process(){
	}
	
	public void setCliente(Cliente cliente){
		this.cliente=cliente;
	}	
	
	public Cliente getCliente(){
		return this.cliente;
	}
	
	public void setJson(JSONObject json){
		this.json=json;
	}
	
	public JSONObject getJson(){
		return this.json;
	}
	
	/**
	 * Skips a message identical to the client's last one, logs and drops clients without a socket,
	 * and writes nothing to clients whose usuario is empty, though open sockets still get the log
	 * entry. Example: "{}" becomes hex "7b7d" followed by its hash. Any exception is caught and
	 * logged, so callers never see send failures.
	 */
	public static void send(Cliente c,String message){
		try {
	
		if(c.getLastMessage().equals(message)){
			return;
		}
		if(c.getSocket()==null){
			ServerLog.write("Cliente inválido removido.");
		} else {
			if(!c.getSocket().isClosed()){
				ServerLog.write_data(c.getUsuario() ,"=>"+message);
	             if(c.getUsuario().length()>0){
	       		  byte[] dados = message.getBytes("UTF-8");
	       		  String envio=Hex.encodeHexString(dados);
	       		  envio=envio+Servidor.hash(envio);	       		
	       		  PrintStream enviar=c.getOut();
	       		  enviar.println(envio);	
	       	
	       	  }
			}
		}
		
		} catch (Exception e) {
			ServerLog.write("CmdPadrao: send. " + e.getMessage());
		}
	}	
	
	/**
	 * Uses the same encoding as the Cliente variant but has no duplicate check; logging failures
	 * and encoding exceptions are swallowed without a trace.
	 */
	public static void send(Suporte s,String message){
		if(s.getSocket()==null){
			ServerLog.write("Cliente inválido removido.");
		} else {
			if(!s.getSocket().isClosed()){
				try {
					ServerLog.write_data(s.getUsuario(),"=>"+message);
				} catch (Exception e) {
					
				}
	             if(s.getUsuario().length()>0){
	       		  try {
					byte[] dados = message.getBytes("UTF-8");
	       		  String envio=Hex.encodeHexString(dados);	       
	       		  envio=envio+Servidor.hash(envio);       		
	       		  PrintStream enviar=s.getOut();
	       		  enviar.println(envio);	
				  } catch (UnsupportedEncodingException e) { }       	
	       	  }
			}
		}
		
	}
		
	/**
	 * Starts one thread per connected client so a slow stream does not hold up the others; the
	 * loop reads the shared list by index at call time.
	 */
	public void sendAll(final String message){
		for(int i=0;i<Servidor.LISTACLIENTES.size();i++){
			final Cliente c=Servidor.LISTACLIENTES.get(i);
			new Thread(){
				public void run(){
					if(!c.getSocket().isClosed()){
						send(c,message); 
					}
				}
			}.start();	
		
		}
	}	
	
	public void send(String message){
		send(this.getCliente(),message);
	}
	
	
	public void erro(Cliente cliente,String message){
		Solicitacao solicitacao=new Solicitacao();
		solicitacao.setRequisicao("ERRO");
		solicitacao.setMensagem(message);	
		send(cliente,solicitacao.getJSON().toString());	
	}
	
	public void erro(Suporte suporte,String message){
		Solicitacao solicitacao=new Solicitacao();
		solicitacao.setRequisicao("ERRO");
		solicitacao.setMensagem(message);	
		send(suporte,solicitacao.getJSON().toString());	
	}
	
	public void notificar(Cliente cliente,String message){
		Solicitacao solicitacao=new Solicitacao();
		solicitacao.setRequisicao("NOTIFICACAO");
		solicitacao.setMensagem(message);	
		send(cliente,solicitacao.getJSON().toString());	
	}
	
	public void messagebox(Cliente cliente,String message){
		Solicitacao solicitacao=new Solicitacao();
		solicitacao.setRequisicao("MESSAGEBOX");
		solicitacao.setMensagem(message);	
		send(cliente,solicitacao.getJSON().toString());	
	}
	
	public void notificar(Suporte suporte,String message){
		Solicitacao solicitacao=new Solicitacao();
		solicitacao.setRequisicao("NOTIFICACAO");
		solicitacao.setMensagem(message);	
		send(suporte,solicitacao.getJSON().toString());	
	}
	
	public void semPermissao(){
		this.notificar("Você não tem permissão para executar esse recurso.");
	}
	
	
	public void notificar(String message){		
		notificar(this.getCliente(),message);
	}
	
	public void messagebox(String message){		
		messagebox(this.getCliente(),message);
	}
	
	public void erro(String message){
		erro(this.getCliente(),message);
	}
	
	/**
	 * Returns today's date only, formatted year-month-day, with no time part.
	 */
	public String getCurrentTimeStamp() {
	    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
	    Date now = new Date();
	    String strDate = sdfDate.format(now);
	    return strDate;
	}
	
	/**
	 * Checks only that the key is present, so an empty string or a JSON null value still counts as
	 * filled.
	 */
	protected Boolean preenchido(String chave){
		return this.getJson().has(chave);
	}

	public void setSuporte(Suporte suporte) {
		this.suporte = suporte;
	}

	public Suporte getSuporte() {
		return suporte;
	}
}
