/*
 * Pairs a long inicio value with a JSONArray buffer, which stays null until setBuffer is called.
 */
package br.com.evdenia.model;

import org.json.JSONArray;

public class Quadro {
	private long inicio;
	private JSONArray buffer;

	public void setInicio(long inicio) {
		this.inicio = inicio;
	}

	public long getInicio() {
		return inicio;
	}

	public void setBuffer(JSONArray buffer) {
		this.buffer = buffer;
	}

	public JSONArray getBuffer() {
		return buffer;
	}
}
