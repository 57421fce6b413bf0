/*
 * Mutable settings bean for the server: listening host and port, web service address, paths for
 * gbak, fbkDir and bdDir, and base URLs for the backup and phone servers. Host, port and the two
 * server URLs have built-in defaults, and the other strings default to empty. The values are only
 * stored here; the code that consumes them lives in other classes.
 */
package br.com.evdenia.model;

public class Config {
	private String host = "192.168.1.130";
	/**
	 * Default port used when no other value is set.
	 */
	private int porta = 4500;
	private String webservice = "";
	private String gbak="";
	private String elastixServer="";
	private String fbkDir = "";
	private String bdDir = "";
	private String backupServer = "http://192.168.1.137/gerenciador/index.php";
	/**
	 * ServidorTelefone appends "index.php/ligacoes/listar" directly to this value, so it must end
	 * with a slash.
	 */
	private String phoneServer = "http://192.168.1.11/services/";
	public void setHost(String host) {
		this.host = host;
	}
	public String getHost() {
		return host;
	}
	public void setPorta(int porta) {
		this.porta = porta;
	}
	public int getPorta() {
		return porta;
	}
	public void setWebservice(String webservice) {
		this.webservice = webservice;
	}
	public String getWebservice() {
		return this.webservice;
	}
	public void setElastixServer(String elastixServer) {
		this.elastixServer = elastixServer;
	}
	public String getElastixServer() {
		return this.elastixServer;
	}
	public void setGbak(String gbak) {
		this.gbak = gbak;
	}
	public String getGbak() {
		return this.gbak;
	}
	public void setFbkDir(String fbkDir) {
		this.fbkDir = fbkDir;
	}
	public String getFbkDir() {
		return fbkDir;
	}
	public void setBdDir(String bdDir) {
		this.bdDir = bdDir;
	}
	public String getBdDir() {
		return bdDir;
	}
	public void setBackupServer(String backupServer) {
		this.backupServer = backupServer;
	}
	public String getBackupServer() {
		return backupServer;
	}
	public void setPhoneServer(String phoneServer) {
		this.phoneServer = phoneServer;
	}
	public String getPhoneServer() {
		return this.phoneServer;
	}
}
