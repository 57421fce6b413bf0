package br.com.evdenia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

public class BackupTest {

	@After
	public void apagarBloqueios() {
		new File("bloqueio.json").delete();
	}

	@Test
	public void listarEBloqueios() throws Exception {
		try (ClienteProtocolo ana = new ClienteProtocolo(4500); ClienteProtocolo bruno = new ClienteProtocolo(4500)) {
			ana.login("ana");
			bruno.login("bruno");
			ana.enviar("{comando:backup,operacao:listar}");
			assertEquals("1001", ana.esperar("BACKUP", "BANCOS").getJSONArray("consulta").getJSONObject(0).getString("codfab"));
			ana.enviar("{comando:backup,operacao:listarbackup,chave:'1001'}");
			assertEquals(2, ana.esperar("BACKUP", "BACKUPS").getJSONArray("consulta").length());

			ana.enviar("{comando:backup,operacao:bloquear,banco:'1001'}");
			ana.enviar("{comando:backup,operacao:bloqueados}");
			assertEquals("1001", ana.esperar("BACKUP", "BLOQUEADOS").getJSONArray("consulta").getString(0));
			ana.enviar("{comando:backup,operacao:bloquear,banco:'1001',de:'novo'}");
			ana.esperar("NOTIFICACAO", "Vocé ja bloqueou esse banco de dados.");

			bruno.enviar("{comando:backup,operacao:restaurar,chave:'1001',backup:'PADARIA_20261201.FBK'}");
			bruno.esperar("NOTIFICACAO", "Esse banco de dados foi bloqueado");
			bruno.enviar("{comando:backup,operacao:selecionar,banco:'1001'}");
			bruno.esperar("NOTIFICACAO", "O banco informado esta em uso pelo usuário ana.");
			bruno.enviar("{comando:backup,operacao:bloquear,banco:'1001'}");
			bruno.esperar("NOTIFICACAO", "Esse banco de dados foi bloqueado pelo atendente ana.");
			bruno.enviar("{comando:backup,operacao:desbloquear,banco:'1001'}");
			bruno.esperar("NOTIFICACAO", "Não foi possível desbloquear esse banco de dados.");

			ana.enviar("{comando:backup,operacao:restaurar,chave:'1001',backup:'PADARIA_20261208.FBK'}");
			assertEquals("Backup PADARIA_20261208.FBK restaurado no banco 1001.",
					ana.esperar("BACKUP", "RESTAURAR").getJSONObject("consulta").getString("chave"));
			ana.enviar("{comando:backup,operacao:desbloquear,banco:'1001'}");
			ana.esperar("BACKUP", "DESBLOQUEAR");

			bruno.enviar("{comando:backup,operacao:selecionar,banco:'1001',de:'novo'}");
			assertEquals("1001", bruno.esperar("BACKUP", "SELECIONAR").getJSONObject("consulta").getString("banco"));
			bruno.enviar("{comando:backup,operacao:restaurar,chave:'1001',backup:'PADARIA_20261201.FBK',de:'novo'}");
			bruno.esperar("BACKUP", "RESTAURAR");

			// Locked by an attendant who is not on the board.
			Files.write(Paths.get("bloqueio.json"), "{bloqueados:[{usuario:'99',banco:'1002'}]}".getBytes());
			bruno.enviar("{comando:backup,operacao:desbloquear,banco:'1002'}");
			bruno.esperar("NOTIFICACAO", "Ele foi bloqueado pelo atendente 99.");
			bruno.enviar("{comando:backup,operacao:bloquear,banco:'1002'}");
			bruno.esperar("NOTIFICACAO", "Esse banco de dados foi bloqueado pelo atendente 99.");
		}
	}
}
