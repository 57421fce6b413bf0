/*
 * Holds one attendant's state: identity, role flags, group, extension, absence and online status,
 * plus an integer count of attendances. Plain setters and getters fill it in, and toJSONObject
 * serializes all twelve fields in one object under lowercase keys. It keeps no other behaviour and
 * no links to other objects.
 */
package br.com.evdenia.model;

import org.json.JSONObject;

public class Atendente {
	private int id = 0;
	/**
	 * A count here, unlike Cliente, where atendimentos is a Boolean flag.
	 */
	private int Atendimentos = 0;
	private Boolean programador = false;
	private Boolean administracao = false;
	private Boolean externo = false;
	private Boolean ramal_dinamico = false;
	private int grupo = 0;
	private Boolean ausente = false;
	private String Ramal = "";
	/**
	 * The only field without a default, so it stays null until setUsuario is called. org.json
	 * drops a key whose value is null, so "usuario" is then missing from toJSONObject.
	 */
	private String usuario;
	private String tipo_ausencia = "";
	private Boolean online = false;
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return this.id;
	}
	public void setAtendimentos(int atendimentos) {
		Atendimentos = atendimentos;
	}
	public int getAtendimentos() {
		return Atendimentos;
	}
	public void setProgramador(Boolean programador) {
		this.programador = programador;
	}
	public Boolean getProgramador() {
		return this.programador;
	}
	public void setGrupo(int grupo) {
		this.grupo = grupo;
	}
	public int getGrupo() {
		return this.grupo;
	}
	public void setAdministracao(Boolean administracao) {
		this.administracao = administracao;
	}
	public Boolean getAdministracao() {
		return this.administracao;
	}
	public void setAusente(Boolean ausente) {
		this.ausente = ausente;
	}
	public Boolean getAusente() {
		return this.ausente;
	}
	public void setOnline(Boolean online) {
		this.online = online;
	}
	public Boolean getOnline() {
		return this.online;
	}
	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	public String getUsuario() {
		return this.usuario;
	}
	public void setRamal(String ramal) {
		Ramal = ramal;
	}

	public String getRamal() {
		return Ramal;
	}
	/**
	 * Key names are lowercase even where the field is capitalized, for example Ramal becomes
	 * "ramal" and Atendimentos becomes "atendimentos".
	 */
	public JSONObject toJSONObject() {
		JSONObject item = new JSONObject();
        item.put("id", this.getId());
        item.put("usuario", this.getUsuario());
        item.put("ausente", this.getAusente());
        item.put("programador", this.getProgramador());
        item.put("administracao", this.getAdministracao());
        item.put("atendimentos", this.getAtendimentos());
        item.put("online", this.getOnline());
        item.put("grupo", this.getGrupo());
        item.put("ramal", this.getRamal());
        item.put("externo", this.getExterno());
        item.put("ramal_dinamico", this.getRamal_dinamico());
        item.put("tipo_ausencia", this.getTipo_ausencia());
        return item;
	}
	public void setExterno(Boolean externo) {
		this.externo = externo;
	}
	public Boolean getExterno() {
		return externo;
	}
	public void setRamal_dinamico(Boolean ramal_dinamico) {
		this.ramal_dinamico = ramal_dinamico;
	}
	public Boolean getRamal_dinamico() {
		return ramal_dinamico;
	}
	public void setTipo_ausencia(String tipo_ausencia) {
		this.tipo_ausencia = tipo_ausencia;
	}
	public String getTipo_ausencia() {
		return tipo_ausencia;
	}
}
