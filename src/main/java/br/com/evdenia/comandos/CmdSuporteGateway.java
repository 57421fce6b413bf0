/*
 * Handles support commands sent by an attendant's connection (the Cliente), choosing a handler by
 * the "operacao" field of the request JSON. Handlers either call a web-service endpoint under
 * "mensagens/" or forward a Consulta JSON to a connected Suporte session, which
 * Servidor.findSuporte locates by the ip, usuario and empresa fields of the same request.
 * Broadcast and internal messages are not sent here: they are stored through the web service and
 * queued in the shared Servidor.LISTAMENSAGEMOFF list with enviado set to false. Most handlers
 * catch every exception and only write it to ServerLog, so failures after the initial checks do
 * not reach the caller of process.
 */
package br.com.evdenia.comandos;

import br.com.evdenia.conexao.Servidor;
import br.com.evdenia.log.ServerLog;
import br.com.evdenia.model.Cliente;
import br.com.evdenia.model.Mensagem;
import br.com.evdenia.model.Suporte;
import br.com.evdenia.requisicao.Consulta;
import br.com.evdenia.requisicao.ConsultaLista;
import br.com.evdenia.webservice.WebService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CmdSuporteGateway extends CmdPadrao {

    public CmdSuporteGateway(Cliente cliente, JSONObject json) {
        super(cliente, json);
    }

    @Override
    public void process() {

        // A request without "operacao" gets one error text, and a value that matches no branch
        // gets another; matching is exact and case-sensitive, so "Mensagem" falls through to the
        // error.
        if (getJson().has("operacao")) {

            if (getJson().getString("operacao").equals("mensagem")) {
                this.mensagem();
            } else if (getJson().getString("operacao").equals("rejeitar")) {
                this.rejeitar();
            } else if (getJson().getString("operacao").equals("finalizar")) {
                this.finalizar();
            } else if (getJson().getString("operacao").equals("reconectar")) {
                this.reconectar();
            } else if (getJson().getString("operacao").equals("listarconexoes")) {
                this.listarConexoes();
            } else if (getJson().getString("operacao").equals("mensagem")) {
                this.mensagem();
            } else if (getJson().getString("operacao").equals("mensagem_interna")) {
                this.mensagem_interna();
            } else if (getJson().getString("operacao").equals("broadcast")) {
                this.broadcast();
            } else if (getJson().getString("operacao").equals("suporteinfo")) {
                this.suporteInfo();
            } else {
                this.erro("Comando no formato inválido.");
            }
        } else {
            this.erro("O comando de suporte precisa de uma operação.");
        }
    }

    /**
     * Wraps the Mensagem's JSON form as a MENSAGEM/RECEBER Consulta and sends it to the given
     * client; any failure while building or sending is logged and never thrown.
     */
    public void enviarMensagem(Cliente c, Mensagem m) {
        try {
            Consulta consulta = new Consulta();
            consulta.setRequisicao("MENSAGEM");
            consulta.setOperacao("RECEBER");
            JSONObject retorno_consulta = m.toJSONObject();
            consulta.setConsulta(retorno_consulta);
            send(c, consulta.getJSON().toString());

        } catch (Exception e) {
            ServerLog.write(e.getMessage());
        }
    }

    /**
     * Only "mensagem" is checked up front; "grupo" is read with getInt, and because this method
     * has no try block, a missing or non-numeric grupo makes the JSONException leave process.
     */
    private void broadcast() {
        if (getJson().has("mensagem")) {

            WebService service = new WebService();
            List<NameValuePair> params = new ArrayList<>(3);

            params.add(new BasicNameValuePair("origem", getCliente().getId()+""));
            params.add(new BasicNameValuePair("grupo", getJson().getInt("grupo")+""));
            params.add(new BasicNameValuePair("mensagem", getJson().getString("mensagem")));

            // The endpoint answers with a JSON array with one entry per stored message, so a reply
            // with two items queues two Mensagem objects; an empty array queues nothing.
            String resultado = service.postFileContent("mensagens/broadcast", params);

            JSONArray retorno = new JSONArray(resultado);

            for(int i=0; i < retorno.length(); i++){
                JSONObject item = retorno.getJSONObject(i);
                Mensagem m = new Mensagem();

                m.setId(item.getInt("id"));
                m.setAtendente(item.getInt("atendente"));
                m.setAtendenteorigem(item.getInt("atendente_origem"));
                m.setMensagem(item.getString("mensagem"));
                m.setInclusao(item.getString("inclusao"));
                m.setEnviado(false);
                // Entries are only queued with enviado false, so delivery depends on whatever code
                // reads LISTAMENSAGEMOFF.
                Servidor.LISTAMENSAGEMOFF.add(m);

            }

        } else {
            this.erro("E necessário uma mensagem para enviar");
        }
    }

    /**
     * Requires both "atendente" and "mensagem"; if either is missing the method returns without
     * sending any reply.
     */
    private void mensagem_interna() {
        try {
            JSONObject json = this.getJson();

            if ((json.has("atendente")) && (json.has("mensagem"))) {

                WebService service = new WebService();
                List<NameValuePair> params = new ArrayList<>(3);

                // The sender's own id is the origin and the requested attendant id is the
                // destination.
                params.add(new BasicNameValuePair("origem", this.getCliente().getId()+""));
                params.add(new BasicNameValuePair("destino", this.getJson().getInt("atendente")+""));
                params.add(new BasicNameValuePair("mensagem", this.getJson().getString("mensagem")));

                String resultado = service.postFileContent("mensagens/inserir", params);

                JSONObject retorno = new JSONObject(resultado);

                // Only an explicit success value of true queues the message; a missing or false
                // flag produces a failure notice to the sender.
                if ((retorno.has("success")) && (retorno.getBoolean("success"))) {

                    Mensagem m = new Mensagem();
                    m.setId(retorno.getInt("id"));
                    m.setAtendente(json.getInt("atendente"));
                    // The instance is queued before the remaining setters run, so the list holds
                    // this same object, whose fields are filled in by the following lines.
                    Servidor.LISTAMENSAGEMOFF.add(m);
                    m.setAtendenteorigem(this.getCliente().getId());
                    m.setMensagem(json.getString("mensagem"));
                    m.setInclusao(retorno.getString("inclusao"));
                    m.setEnviado(false);
                    m.setExterno(false);

                } else {
                    this.notificar("Falha ao enviar a mensagem.");
                }

            }
        } catch (Exception e){
            ServerLog.write(e.getMessage());
        }
    }

    /**
     * Sends the located client session a SUPORTE/INFO request carrying the requesting attendant's
     * id.
     */
    private void suporteInfo() {
        try {
            JSONObject json = this.getJson();

            Suporte s = Servidor.findSuporte(json.getString("ip"), json.getString("usuario"), json.getString("empresa"));

            if (s != null) {
                try {
                    Consulta consulta = new Consulta();
                    consulta.setRequisicao("SUPORTE");
                    consulta.setOperacao("INFO");
                    JSONObject retorno_consulta = new JSONObject();
                    retorno_consulta.put("atendente", this.getCliente().getId());
                    consulta.setConsulta(retorno_consulta);
                    // A failure while sending to the session is discarded by the empty catch,
                    // without a log entry or a notice to the attendant.
                    send(s, consulta.getJSON().toString());

                } catch (Exception e) {}
            } else {
                this.notificar("Não foi possível solicitar as informações");
            }
        } catch (Exception e) {
            ServerLog.write(e.getMessage());
        }
    }

    /**
     * Stores an attendant-to-client message through the web service and, on success, pushes it to
     * the client session.
     */
    private void mensagem() {
        try {
            JSONObject json = this.getJson();

            Suporte s = Servidor.findSuporte(json.getString("ip"), json.getString("usuario"), json.getString("empresa"));

            if (s != null) {
                try {

                    WebService service = new WebService();
                    List<NameValuePair> params = new ArrayList<>(3);
                    // A non-zero "atendente" selects the first form: atendente 7 gives origem ""
                    // and destino "7". Both an absent atendente and atendente 0 give origem equal
                    // to this client's id and destino "".
                    if ((this.getJson().has("atendente")) && (this.getJson().getInt("atendente") != 0)) {
                        params.add(new BasicNameValuePair("origem", ""));
                        params.add(new BasicNameValuePair("destino", this.getJson().getInt("atendente") + ""));
                    } else {
                        params.add(new BasicNameValuePair("origem", this.getCliente().getId() + ""));
                        params.add(new BasicNameValuePair("destino", ""));
                    }

                    params.add(new BasicNameValuePair("mensagem", this.getJson().getString("mensagem")));
                    // The session's empresa, usuario and ip are sent along with the text.
                    params.add(new BasicNameValuePair("empresa", s.getEmpresa()));
                    params.add(new BasicNameValuePair("usuario", s.getUsuario()));
                    params.add(new BasicNameValuePair("ip", s.getIp()));

                    String resultado = service.postFileContent("mensagens/inserir", params);

                    JSONObject retorno = new JSONObject(resultado);

                    // On success the session receives a MENSAGEM/RECEBER payload with
                    // atendente_origem fixed at 0 and the inclusao value returned by the service.
                    if ((retorno.has("success")) && (retorno.getBoolean("success"))) {

                        Consulta consulta = new Consulta();
                        consulta.setRequisicao("MENSAGEM");
                        consulta.setOperacao("RECEBER");
                        JSONObject retorno_consulta = new JSONObject();
                        retorno_consulta.put("mensagem", json.getString("mensagem"));
                        retorno_consulta.put("atendente", this.getCliente().getId());
                        retorno_consulta.put("atendente_origem", 0);
                        retorno_consulta.put("usuario", this.getCliente().getUsuario());
                        retorno_consulta.put("inclusao", retorno.getString("inclusao"));
                        consulta.setConsulta(retorno_consulta);
                        this.send(s, consulta.getJSON().toString());

                    } else {
                        this.notificar("Não foi possível enviar a mensagem");
                    }

                } catch (Exception e) {
                    // Whether the service reports failure, the call throws, or the session is not
                    // found, the attendant gets the same notice; only exceptions from the outer
                    // lookup reach the log.
                    this.notificar("Não foi possível enviar a mensagem");
                }
            } else {
                this.notificar("Não foi possível enviar a mensagem");
            }
        } catch (Exception e) {
            ServerLog.write(e.getMessage());
        }
    }

    /**
     * Checks usuario, then ip, then empresa, and returns the message for the first one missing; an
     * empty string means all three are present, which is why callers test its length.
     */
    private String validate() {
        JSONObject json = this.getJson();

        if (!json.has("usuario")) {
            return "É necessário informar o usuario";
        } else if (!json.has("ip")) {
            return "É necessário informar o ip";
        } else if (!json.has("empresa")) {
            return "É necessário informar a empresa";
        } else {
            return "";
        }
    }

    /**
     * Asks the located session for an evaluation (ATENDIMENTOS/AVALIAR) and sends no body; if the
     * session is not connected, nothing is sent and the attendant gets no notice.
     */
    public void finalizar() {
        try {
            JSONObject json = this.getJson();

            String erro = this.validate();

            if (erro.length() > 0) {

                this.erro(this.getCliente(), erro);

            } else {

                Suporte s = Servidor.findSuporte(json.getString("ip"), json.getString("usuario"), json.getString("empresa"));

                if (s != null) {

                    Consulta consulta = new Consulta();
                    consulta.setRequisicao("ATENDIMENTOS");
                    consulta.setOperacao("AVALIAR");
                    this.send(s, consulta.getJSON().toString());

                }
            }

        } catch (Exception e) {
            ServerLog.write(e.getMessage());
        }
    }

    /**
     * After the common fields, "motivo" is also required; it is passed as the notice text to the
     * client session.
     */
    public void rejeitar() {
        try {

            JSONObject json = this.getJson();

            String erro = this.validate();

            if (erro.length() > 0) {

                this.erro(this.getCliente(), erro);

            } else if (!json.has("motivo")) {

                this.erro(this.getCliente(), "É necessário informar o motivo de cancelamento");

            } else {

                Suporte s = Servidor.findSuporte(json.getString("ip"), json.getString("usuario"), json.getString("empresa"));

                if (s != null) {

                    notificar(s, json.getString("motivo"));

                } else {
                    // Only this branch reports an offline client back to the attendant.
                    notificar("Não foi possível enviar o alerta de rejeição para o cliente.");
                }

            }

        } catch (Exception e) {
            ServerLog.write(e.getMessage());
        }
    }

    /**
     * Requires the common fields plus "id", and forwards that id to the client session in an
     * ATENDIMENTOS/RECONECTAR request.
     */
    public void reconectar() {
        try {
            JSONObject json = this.getJson();

            String erro = this.validate();

            if (erro.length() > 0) {

                this.erro(this.getCliente(), erro);

            } else if (!json.has("id")) {

                this.erro(this.getCliente(), "É necessário informar o id do atendimento");

            } else {

                Suporte s = Servidor.findSuporte(json.getString("ip"), json.getString("usuario"), json.getString("empresa"));

                if (s != null) {

                    JSONObject info = new JSONObject();
                    info.put("id", json.getString("id"));

                    Consulta consulta = new Consulta();
                    consulta.setRequisicao("ATENDIMENTOS");
                    consulta.setOperacao("RECONECTAR");
                    consulta.setConsulta(info);
                    this.send(s, consulta.getJSON().toString());

                } else {
                    notificar("Não foi possível reiniciar o atendimento. Cliente offline.");
                }

            }

        } catch (Exception e) {
            ServerLog.write(e.getMessage());
        }
    }

    public void listarConexoes() {
        try {
            // Requires the listar_conexoes_externas_tcp permission flag; without it the requester
            // receives the no-permission reply.
            if (this.getCliente().getPermissoes().listar_conexoes_externas_tcp) {

                JSONArray lista = new JSONArray();

                // Walks the shared LISTASUPORTE by index and copies only usuario, empresa and ip
                // for each connected session.
                for (int i = 0; i < Servidor.LISTASUPORTE.size(); i++) {
                    JSONObject item = new JSONObject();
                    Suporte suporte = Servidor.LISTASUPORTE.get(i);
                    item.put("usuario", suporte.getUsuario());
                    item.put("empresa", suporte.getEmpresa());
                    item.put("ip", suporte.getIp());

                    lista.put(item);
                }

                ConsultaLista consulta = new ConsultaLista();
                consulta.setRequisicao("SUPORTE");
                consulta.setOperacao("LISTARCONEXOES");
                consulta.setConsulta(lista);

                // The list goes back to the requesting client as a ConsultaLista, whose payload is
                // an array rather than an object.
                this.send(consulta.getJSON().toString());

            } else {
                this.semPermissao();
            }

        } catch (Exception e) {
            ServerLog.write(e.getMessage());
        }
    }

}
