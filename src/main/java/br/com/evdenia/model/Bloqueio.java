package br.com.evdenia.model;

public class Bloqueio {
}
