/*
 * Handles internal support commands from a client, choosing start, list, finish or evaluate by the
 * "operacao" field. Each handler checks its required fields with preenchido, posts them to an
 * "ajuda/" web-service endpoint, parses the reply as a JSON object and returns it to the requester
 * inside a SUPORTE_INTERNO Consulta. Starting and finishing also send that same reply to the
 * technician whose id the reply carries, when Servidor.clienteById finds that client. A reply that
 * cannot be parsed, or that lacks a field read afterwards, ends in a failure notice to the
 * requester.
 */
package br.com.evdenia.comandos;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.model.Cliente;
import br.com.evdenia.requisicao.Consulta;
import br.com.evdenia.webservice.WebService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CmdSuporteInterno extends CmdPadrao {

    public CmdSuporteInterno(Cliente cliente, JSONObject json) {
        super(cliente, json);
    }

    @Override
    public void process() {
        // Exact, case-sensitive matching: any other value of "operacao", or its absence, is
        // answered with an error text.
        if (this.getJson().has("operacao")) {
            if (this.getJson().getString("operacao").equals("iniciar")) {
                this.iniciar();
            } else if (this.getJson().getString("operacao").equals("listar")) {
                this.listar();
            } else if (this.getJson().getString("operacao").equals("finalizar")) {
                this.finalizar();
            } else if (this.getJson().getString("operacao").equals("avaliar")) {
                this.avaliar();
            } else {
                this.erro("Comando no formado inv\ufffdlido.");
            }
        } else {
            this.erro("O comando backup precisa de uma opera\ufffd\ufffdo.");
        }
    }

    /**
     * Requires tecnico, tecnicosuporte and descricao, checked in that order, so only the first
     * missing field is reported.
     */
    private void iniciar(){
        if (!this.preenchido("tecnico")){
            this.notificar("É necessário informar o ténico.");
        } else if (!this.preenchido("tecnicosuporte")){
            this.notificar("É necessário informar o técnico de suporte");
        } else if (!this.preenchido("descricao")){
            this.notificar("É necessário informar a descrição");
        } else {
            WebService service = new WebService();
            List<NameValuePair> params = new ArrayList<>(3);

            params.add(new BasicNameValuePair("tecnico", this.getJson().getString("tecnico")));
            params.add(new BasicNameValuePair("tecnicosuporte", this.getJson().getString("tecnicosuporte")));
            params.add(new BasicNameValuePair("descricao", this.getJson().getString("descricao")));

            String resultado = service.postFileContent("ajuda/iniciar", params);

            Consulta consulta = new Consulta();
            consulta.setRequisicao("SUPORTE_INTERNO");
            consulta.setOperacao("INICIAR");

            try {
                JSONObject item = new JSONObject(resultado);
                consulta.setConsulta(item);

                // getBoolean throws when "success" is absent, which leads to the generic failure
                // notice; an explicit false relays the service's own "message" text instead.
                if (item.getBoolean("success")) {
                    this.send(consulta.getJSON().toString());
                    // The technician id comes from the service reply rather than the request, and
                    // a technician who is not connected simply receives nothing.
                    Cliente tecnico = Servidor.clienteById(item.getInt("tecnico"));

                    if (tecnico != null){
                        this.send(tecnico, consulta.getJSON().toString());
                    }
                } else {
                    this.notificar(item.getString("message"));
                }

            } catch (Exception e){
                this.notificar("Falha ao iniciar o suporte interno.");
            }
        }
    }

    /**
     * Six fields are required, and each missing one is reported in order; "situacao" is optional
     * and optString sends an empty string when it is absent.
     */
    private void listar(){
        if(!this.preenchido("tecnico")){
            this.notificar("É necessário preencher o técnico");
        } else if (!this.preenchido("programador")){
            this.notificar("É necessário prrencher o programador");
        } else if (!this.preenchido("pagina")){
            this.notificar("É necessário preencher a página");
        } else if (!this.preenchido("id")){
            this.notificar("É necessário preencher o ID");
        } else if (!this.preenchido("data_inicio")){
            this.notificar("É necessário preencher a data de início");
        } else if (!this.preenchido("data_fim")){
            this.notificar("É necessário preencher da data de fim");
        } else {
            WebService service = new WebService();
            List<NameValuePair> params = new ArrayList<>(7);

            params.add(new BasicNameValuePair("tecnico", this.getJson().getString("tecnico")));
            params.add(new BasicNameValuePair("programador", this.getJson().getString("programador")));
            params.add(new BasicNameValuePair("pagina", this.getJson().getString("pagina")));
            params.add(new BasicNameValuePair("id", this.getJson().getString("id")));
            params.add(new BasicNameValuePair("data_inicio", this.getJson().getString("data_inicio")));
            params.add(new BasicNameValuePair("data_fim", this.getJson().getString("data_fim")));
            params.add(new BasicNameValuePair("situacao", this.getJson().optString("situacao")));

            String resultado = service.postFileContent("ajuda/historico", params);

            Consulta consulta = new Consulta();
            consulta.setRequisicao("SUPORTE_INTERNO");
            consulta.setOperacao("LISTAR");

            try {

                JSONObject item = new JSONObject(resultado);
                consulta.setConsulta(item);
                // The parsed reply is sent unchanged, with no check of a success flag.
                this.send(consulta.getJSON().toString());

            } catch (Exception e) {
                this.notificar("Falha ao listar os os bancos de dados.");
            }
        }
    }

    /**
     * Missing fields here are reported through erro, while the other handlers use notificar.
     */
    private void finalizar(){
        if (!this.preenchido("id")) {
            this.erro("É necessário preencher o ID");
        } else if (!this.preenchido("descricao")) {
            this.erro("É necessário prrencher o descricao");
        } else {
            WebService service = new WebService();
            List<NameValuePair> params = new ArrayList<>(6);

            params.add(new BasicNameValuePair("id", this.getJson().getString("id")));
            params.add(new BasicNameValuePair("descricao", this.getJson().getString("descricao")));

            String resultado = service.postFileContent("ajuda/finalizar", params);

            Consulta consulta = new Consulta();
            consulta.setRequisicao("SUPORTE_INTERNO");
            consulta.setOperacao("FINALIZAR");

            try {
                JSONObject item = new JSONObject(resultado);
                consulta.setConsulta(item);
                // The reply goes to the requester without a success check, and only then is
                // "tecnico" read; if the reply lacks that field, the requester also gets the
                // failure notice after already receiving the reply.
                this.send(consulta.getJSON().toString());
                Cliente tecnico = Servidor.clienteById(item.getInt("tecnico"));

                if (tecnico != null){
                    this.send(tecnico, consulta.getJSON().toString());
                }

            } catch (Exception e) {
                this.notificar("Falha ao finalizar o suporte interno.");
            }
        }
    }

    /**
     * Requires id, tecnico, classificacao and tipo, and sends the service reply back to the
     * requester only, not to the technician.
     */
    private void avaliar(){
        if (!this.preenchido("id")) {
            this.notificar("É necessário preencher o ID");
        } else if (!this.preenchido("tecnico")) {
            this.notificar("É necessário prrencher o tecnico");
        } else if (!this.preenchido("classificacao")) {
            this.notificar("È necessário prrencher a classificação");
        } else if (!this.preenchido("tipo")) {
            this.notificar("É necessário prrencher o tipo");
        } else {
            WebService service = new WebService();
            List<NameValuePair> params = new ArrayList<>(6);

            params.add(new BasicNameValuePair("id", this.getJson().getString("id")));
            params.add(new BasicNameValuePair("tecnico", this.getJson().getString("tecnico")));
            params.add(new BasicNameValuePair("classificacao", this.getJson().getString("classificacao")));
            params.add(new BasicNameValuePair("tipo", this.getJson().getString("tipo")));

            String resultado = service.postFileContent("ajuda/avaliar", params);

            Consulta consulta = new Consulta();
            consulta.setRequisicao("SUPORTE_INTERNO");
            consulta.setOperacao("AVALIAR");

            try {
                JSONObject item = new JSONObject(resultado);
                consulta.setConsulta(item);
                this.send(consulta.getJSON().toString());
            } catch (Exception e) {
                this.notificar("Falha ao finalizar o suporte interno.");
            }
        }
    }

}
