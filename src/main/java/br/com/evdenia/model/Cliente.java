/*
 * Represents one connected client session: its socket, user identity, role flags, permissions,
 * block list, version, extension, group, quadro and last-message tracking. Most members are plain
 * accessors. Three read the live socket instead. getSocket asks Servidor to remove this client
 * when the socket is null, getOut wraps the socket stream on each call, and getIp reads the remote
 * address rather than the stored ip field.
 */
package br.com.evdenia.model;

import br.com.evdenia.conexao.Servidor;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Cliente {
	
	private int id;
	private String usuario = "";
	private Boolean programador=false;
	private Boolean atendimentos=false;
	private Socket socket;
	/**
	 * No default, so getLogin returns null until setLogin is called.
	 */
	private Boolean login;
	private Boolean administracao=false;
	private Boolean alertaagendamento=false;
	/**
	 * Created once with no setter. Callers change the returned live list in place.
	 */
	private List<Bloqueio> bloqueios = new ArrayList<Bloqueio>();
	private Permissao permissoes = new Permissao();
	/**
	 * Both timestamps start at construction time until set explicitly.
	 */
	private Date datarecepcao = new Date();
	private String versao = "";
	private String ramal = "";
	private String lastMessage = "";
	private Date lastMessageTime = new Date();
	private String ip = "";
	
	/**
	 * Defaults to "." rather than an empty string.
	 */
	private String quadro = ".";
	
	private int grupo = 0;
	
	public int getId() {
		return this.id;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * A null socket first asks Servidor to remove this client and then returns null. Any exception
	 * from that removal also yields null. ServidorTelefone.send treats the null result as a
	 * removed client.
	 */
	public Socket getSocket() {
		try {
			if ( socket == null ) {
				Servidor.remove(this);
			}
			return socket;
		} catch (Exception e) {
			return null;
		}
	}
	public void setSocket(Socket socket) {
		this.socket = socket;
	}
	public String getUsuario() {
		return this.usuario;
	}
	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	public Boolean getProgramador() {
		return this.programador;
	}
	public void setProgramador(Boolean programador) {
		this.programador = programador;
	}
	public Boolean getAtendimentos() {
		return atendimentos;
	}
	public void setAtendimentos(Boolean atendimentos) {
		this.atendimentos = atendimentos;
	}
	public void setLogin(Boolean login) {
		this.login = login;
	}
	public Boolean getLogin() {
		return login;
	}
	/**
	 * Each call builds a new PrintStream over the socket's output. Only IOException is caught
	 * (printed, null returned), so a null socket throws NullPointerException instead.
	 */
	public PrintStream getOut() {
		try {
			return new PrintStream(this.socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	public void setAdministracao(Boolean administracao) {
		this.administracao = administracao;
	}
	public Boolean getAdministracao() {
		return this.administracao;
	}
	public void setAlertaagendamento(Boolean alertaagendamento){
		this.alertaagendamento = alertaagendamento;
	}
	public Boolean getAlertaagendamento() {
		return this.alertaagendamento;
	}
	public List<Bloqueio> getBloqueios() {
		return bloqueios;
	}
	public void setPermissoes(Permissao permissoes) {
		this.permissoes = permissoes;
	}
	public Permissao getPermissoes() {
		return permissoes;
	}
	/**
	 * Ignores the ip field and reads the remote host of the current socket. This goes through
	 * getSocket, so a null socket leads to removal and then a NullPointerException here.
	 */
	public String getIp() {
		InetSocketAddress remoteAddress = (InetSocketAddress)this.getSocket().getRemoteSocketAddress(); 
		return remoteAddress.getHostString();
	}
	public void setDatarecepcao(Date datarecepcao) {
		this.datarecepcao = datarecepcao;
	}
	public Date getDatarecepcao() {
		return datarecepcao;
	}
	public void setVersao(String versao) {
		this.versao = versao;
	}
	public String getVersao() {
		return versao;
	}
	public void setRamal(String ramal) {
		this.ramal = ramal;
	}
	public String getRamal() {
		return ramal;
	}
	/**
	 * Declared beside its accessors rather than with the other fields, and defaults to false.
	 */
	private Boolean movel = false;
	public void setMovel(Boolean movel) {
		this.movel = movel;
	}
	public Boolean getMovel() {
		return movel;
	}
	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
	public String getLastMessage() {
		return lastMessage;
	}
	public void setLastMessageTime(Date lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}
	public Date getLastMessageTime() {
		return lastMessageTime;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public int getGrupo() {
		return grupo;
	}
	public void setGrupo(int grupo) {
		this.grupo = grupo;
	}
	public String getQuadro() {
		return quadro;
	}
	public void setQuadro(String quadro) {
		this.quadro = quadro;
	}
}
