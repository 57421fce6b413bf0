/*
 * A message addressed to an attendant, sent either internally by another attendant or by an
 * external sender. toJSONObject and loadJSON use the same keys and branch the same way on externo.
 * External messages carry empresa, ip, computador and usuario, while internal ones carry
 * atendente_origem instead. A round trip therefore keeps only the fields of the branch taken, and
 * the other branch's fields keep their defaults.
 */
package br.com.evdenia.model;

import org.json.JSONObject;

public class Mensagem {
	
	private int id;
	private int atendente;
	/**
	 * Defaults to 0 and is serialized only for internal messages.
	 */
	private int atendenteorigem = 0;
	private String inclusao;
	private String mensagem;
	private boolean enviado = false;
	private String empresa = "";
	private String ip = "";
	private String computador = "";
	private String usuario = "";
	private boolean externo = false;
	
	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}
	public String getMensagem() {
		return mensagem;
	}
	public void setInclusao(String inclusao) {
		this.inclusao = inclusao;
	}
	public String getInclusao() {
		return inclusao;
	}
	public void setAtendente(int atendente) {
		this.atendente = atendente;
	}
	public int getAtendente() {
		return atendente;
	}
	
	public void setAtendenteorigem(int atendenteorigem) {
		this.atendenteorigem = atendenteorigem;
	}
	
	public int getAtendenteorigem() {
		return atendenteorigem;
	}
	/**
	 * Returns the same value as getEnviado. toJSONObject uses getEnviado.
	 */
	public boolean isEnviado() {
		return enviado;
	}
	public void setEnviado(boolean enviado) {
		this.enviado = enviado;
	}
	public boolean getEnviado() {
		return this.enviado;
	}
	public JSONObject toJSONObject() {
		JSONObject item = new JSONObject();
        item.put("id", this.getId());
        item.put("atendente", this.getAtendente());
        item.put("inclusao", this.getInclusao());
        item.put("mensagem", this.getMensagem());
        item.put("enviado", this.getEnviado());
        item.put("externo", this.isExterno());
        // The externo flag decides which set of origin keys is written.
        if ( this.isExterno() ) {
        	item.put("empresa", this.getEmpresa());
        	item.put("ip", this.getIp());
        	item.put("computador", this.getComputador());
        	item.put("usuario", this.getUsuario());
        }
        else {
        	item.put("atendente_origem", this.getAtendenteorigem());
        }
		return item;
	}
	/**
	 * externo must be read before the branch because it selects which keys are required. getInt,
	 * getString and getBoolean throw JSONException when a key is missing or has the wrong type.
	 * For example, {"id":1,"externo":false,"atendente":2,"atendente_origem":3,...} sets
	 * atendenteorigem to 3 and leaves empresa as "".
	 */
	public void loadJSON(JSONObject value) {
		this.setId(value.getInt("id"));
        this.setExterno(value.getBoolean("externo"));
        this.setAtendente(value.getInt("atendente"));
    	if ( this.isExterno() ) {
        	this.setIp(value.getString("ip"));
        	this.setEmpresa(value.getString("empresa"));
        	this.setComputador(value.getString("computador"));
        	this.setUsuario(value.getString("usuario"));
    	}
    	else {
    		this.setAtendenteorigem(value.getInt("atendente_origem"));
    	}
    	this.setInclusao(value.getString("inclusao"));
    	this.setMensagem(value.getString("mensagem"));
    	this.setEnviado(value.getBoolean("enviado"));
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getEmpresa() {
		return empresa;
	}
	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getComputador() {
		return computador;
	}
	public void setComputador(String computador) {
		this.computador = computador;
	}
	public String getUsuario() {
		return usuario;
	}
	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	public boolean isExterno() {
		return externo;
	}
	public void setExterno(boolean externo) {
		this.externo = externo;
	}
}
