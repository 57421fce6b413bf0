/*
 * Holds an external support connection: its socket plus user, company, IP and computer name, all
 * stored as plain fields. Unlike Cliente, getSocket has no side effect and the IP comes from the
 * stored field, not from the socket.
 */
package br.com.evdenia.model;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

public class Suporte {
	
	private String usuario = "";
	private Socket socket;
	private String empresa = "";
	private String ip = "";
	private String computador = "";
	
	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	public String getUsuario() {
		return this.usuario;
	}
	public void setSocket(Socket socket) {
		this.socket = socket;
	}
	public Socket getSocket() {
		return this.socket;
	}
	/**
	 * Builds a new PrintStream over the socket's output on each call. An IOException is printed
	 * and null is returned.
	 */
	public PrintStream getOut() {
		try {
			return new PrintStream(this.socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}
	public String getEmpresa() {
		return empresa;
	}
	public void setComputador(String computador) {
		this.computador = computador;
	}
	public String getComputador() {
		return computador;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getIp() {
		return ip;
	}
	
}
