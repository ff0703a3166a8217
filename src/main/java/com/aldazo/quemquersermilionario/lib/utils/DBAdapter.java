/*
 * Wraps the app's SQLite database: a nested SQLiteOpenHelper builds the schema and default rows,
 * and the adapter methods read and write the question table, the per-question statistics tables,
 * the key/value SavedValues table and the cross-promotion app table. Callers must call open()
 * before any other method, since each of them works through the db field it sets. SavedValues rows
 * survive a version change: onUpgrade copies them into savedValues, drops the tables and calls
 * onCreate, which writes them back after the defaults. Question selection joins pergunta with
 * estatisticas_temp so less-seen questions come first, and updatePergunta keeps those counts
 * current.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseIntArray;

import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.db.DB;
import com.aldazo.quemquersermilionario.lib.objetos.CrossApp;
import com.aldazo.quemquersermilionario.lib.objetos.Pergunta;
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Question;
import com.aldazo.quemquersermilionario.lib.task.EnviaDinheiroTask;
import com.facebook.Session;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBAdapter {	
	private static final String TAG = "DBAdapter";

	private static final String DATABASE_NAME = "QQM_Aldazo_old";
	
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on an existing database, which
	 * rebuilds every table in DB.DB_TABLES.
	 */
	private static final int DATABASE_VERSION = 76;

	private final Context context;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	/**
	 * Carries SavedValues rows from onUpgrade into the onCreate it calls; onCreate sets it back to
	 * null once they are written.
	 */
	private ArrayList<ContentValues> savedValues;

	private class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{	
			// Schema statements run before criaPerguntas, which inserts into pergunta and
			// SavedValues.
			for(int i = 0; i < DB.CREATE_DB.length; i++) db.execSQL(DB.CREATE_DB[i]);
			criaPerguntas(db);
			
			// A DBExtend class in the running app's own package, if one exists, supplies default
			// rows in place of DB.INSERT_DEFAULT; this first lookup only tests for it.
			boolean anotherDefault = false;
			try{
				Class.forName(App.Companion.getContext().getPackageName() + ".DBExtend");
				anotherDefault = true;
			}catch(ClassNotFoundException e){ }
			
			if(anotherDefault){
				try {
					// Instantiation errors are swallowed, and in that case neither set of default
					// rows is inserted.
					DBExtend dbext = (DBExtend) Class.forName(App.Companion.getContext().getPackageName() + ".DBExtend").newInstance();
					for(int i = 0; i < dbext.INSERT_DEFAULT.length; i++) db.execSQL(dbext.INSERT_DEFAULT[i]);
				} catch (InstantiationException e) {
				} catch (IllegalAccessException e) {
				} catch (ClassNotFoundException e) {
				}
			}
			else{
				for(int i = 0; i < DB.INSERT_DEFAULT.length; i++) db.execSQL(DB.INSERT_DEFAULT[i]);
			}
			
			for(int i = 0; i < DB.INSERT_DEFAULT_CROSS_PROMOTION.length; i++) db.execSQL(DB.INSERT_DEFAULT_CROSS_PROMOTION[i]);
			
			// Restores the rows kept by onUpgrade, replacing on conflict, so a kept row overrides
			// a default of the same Name.
			if(savedValues != null){
				for(ContentValues cv : savedValues){
					// VersaoOnline is the exception: criaPerguntas has just written the current
					// bank version, and the kept value is only written back if it is not lower.
					// Example: fresh 12 and kept 10 skips the kept row; kept 12 against fresh 12
					// is written again.
					if(cv.get("Name").equals("VersaoOnline")){
						Cursor c = db.rawQuery("SELECT * FROM SavedValues WHERE Name = 'VersaoOnline'", null);
						if(c.moveToFirst()){
							int versao = c.getInt(c.getColumnIndex("Value"));
							int versaoAntiga = Integer.parseInt(cv.get("Value") + "");
							if(versao > versaoAntiga){
								c.close();
								continue;
							}
						}
						c.close();
					}
					db.insertWithOnConflict("SavedValues", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
				// Cleared so a later onCreate does not replay the same rows.
				savedValues = null;
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// If the old schema has no SavedValues table the query throws; the exception is
			// ignored and the upgrade goes on with nothing kept.
			try{
				Cursor c = db.rawQuery("SELECT * FROM SavedValues", null);
				if(c.moveToFirst()){
					savedValues = new ArrayList<ContentValues>();
			
					while(!c.isAfterLast()){
						ContentValues cv = new ContentValues();
						cv.put("Name", c.getString(c.getColumnIndex("Name")));
						cv.put("Value", c.getString(c.getColumnIndex("Value")));
						savedValues.add(cv);
						c.moveToNext();
					}
				}
				c.close();
			}catch(Exception e){}
			
			// Drops every listed table, then rebuilds through onCreate, which also reloads the
			// question bank and restores savedValues.
			for(int i = 0; i < DB.DB_TABLES.length; i++) db.execSQL("DROP TABLE IF EXISTS " + DB.DB_TABLES[i]);
			onCreate(db);
		}
	}

	/**
	 * The older game's pergunta table, filled with the project's question bank of the app's language
	 * (food-<lang>.sqlite, as App.DB() copies it for v6, or as v6's Update downloaded it), and that
	 * bank's version as VersaoOnline.
	 */
	private void criaPerguntas(SQLiteDatabase db)
	{
		// IF NOT EXISTS lets this serve both a fresh database and the refresh in
		// atualizaPerguntas; the DELETE then empties the table, so the bank fully replaces old
		// rows, their numeroApareceu and numeroCerto counts included.
		db.execSQL("CREATE TABLE IF NOT EXISTS 'pergunta' ( 'idPergunta' integer primary key, 'Pergunta' text, 'Resposta_correta' text, 'Resposta_errada_1' text, 'Resposta_errada_2' text, 'Resposta_errada_3' text, 'idDificuldade' integer, 'idDificuldadeNovo' integer, 'idCategoria' integer, 'numeroApareceu' integer NOT NULL DEFAULT 0, 'numeroCerto' integer NOT NULL DEFAULT 0, 'Versao' integer);");
		db.execSQL("DELETE FROM pergunta");
		App.Companion.DB().open();
		String language = PreferencesManager.getLanguageShort();
		// The bank file name is built from the short language code and opened read-only; each row
		// is mapped through Question.initWithCursor.
		SQLiteDatabase banco = SQLiteDatabase.openDatabase(context.getDatabasePath("food_qqm" + language).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = banco.rawQuery("SELECT * FROM " + DB.DB_ENUM.TABLE, null);
		while(c.moveToNext())
		{
			Question q = Question.Companion.initWithCursor(c, false, false);
			ContentValues cv = new ContentValues();
			cv.put("idPergunta", q.getId());
			cv.put("Pergunta", q.getQuestion());
			cv.put("Resposta_correta", q.getCorrectAnswer());
			cv.put("Resposta_errada_1", q.getWrongAnswer1());
			cv.put("Resposta_errada_2", q.getWrongAnswer2());
			cv.put("Resposta_errada_3", q.getWrongAnswer3());
			cv.put("idDificuldade", q.getDifficulty());
			// The bank has a single difficulty, so both difficulty columns get it; question
			// selection reads idDificuldadeNovo.
			cv.put("idDificuldadeNovo", q.getDifficulty());
			cv.put("idCategoria", q.getCategory());
			cv.put("Versao", q.getVersion());
			db.insert("pergunta", null, cv);
		}
		c.close();
		banco.close();
		ContentValues versao = new ContentValues();
		versao.put("Name", "VersaoOnline");
		// Records which bank version the rows came from, the value atualizaPerguntas compares
		// against later.
		versao.put("Value", "" + PreferencesManager.getOnlineVersion());
		db.insertWithOnConflict("SavedValues", null, versao, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * After an update of the question bank (v6's Update): the pergunta rows and VersaoOnline are
	 * taken again from the bank in place when it is newer than the one they came from.
	 */
	public DBAdapter atualizaPerguntas()
	{
		// Needs a stored VersaoOnline, as onCreate writes; an empty value would make parseInt
		// throw. The DELETE and reinserts run in one transaction so they commit together.
		if(PreferencesManager.getOnlineVersion() > Integer.parseInt(getValue("VersaoOnline"))) {
			iniciaTransacao();
			criaPerguntas(db);
			finalizaTransacao(true);
		}
		return this;
	}

	public DBAdapter(Context ctx) 
	{
		context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * The first call on a new or older-version database runs onCreate or onUpgrade before
	 * returning.
	 */
	public DBAdapter open() throws SQLException 
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() 
	{
		DBHelper.close();
	}
	
	public void iniciaTransacao(){
		db.beginTransaction();
	}
	
	/**
	 * With false the transaction ends without being marked successful, so its changes are rolled
	 * back.
	 */
	public void finalizaTransacao(boolean val){
		if(val) db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Returns -1 when no Versao row exists; a stored "3" gives 3.
	 */
	public int getVersao(){
		String versao = getValue("Versao");
		return versao.equals("") ? -1 : Integer.parseInt(versao);
	}

	/**
	 * Returns an empty string when no row has that Name.
	 */
	public String getValue(String Field)
	{
		Cursor c = db.rawQuery("SELECT * FROM SavedValues WHERE Name = ?;", new String[]{String.valueOf(Field)});
		String value;
		if(c.moveToFirst())
		{
			value = c.getString(c.getColumnIndex("Value"));
			c.close();
		}
		else value = "";
		c.close();

		return value;
	}

	/**
	 * Up to 25 ids in difficulty order 1 to 5; a level with fewer questions or categories
	 * contributes fewer than five.
	 */
	public ArrayList<Integer> getPerguntas()
	{	
		ArrayList<Integer> perguntas = new ArrayList<Integer>();

		perguntas.addAll(get5PerguntasPorDificuldade(1));
		perguntas.addAll(get5PerguntasPorDificuldade(2));
		perguntas.addAll(get5PerguntasPorDificuldade(3));
		perguntas.addAll(get5PerguntasPorDificuldade(4));
		perguntas.addAll(get5PerguntasPorDificuldade(5));

		return perguntas;
	}

	/**
	 * Walks the questions of one difficulty and takes the first one met in each category until
	 * five are picked. Example: categories 2,2,4,1,6,3 in cursor order give the first 2, then
	 * 4,1,6,3, skipping the second 2.
	 */
	private ArrayList<Integer> get5PerguntasPorDificuldade(int dificuldade)
	{
		ArrayList<Integer> perguntas = new ArrayList<Integer>();

		SparseIntArray categorias = new SparseIntArray(); //Array com o numero de perguntas já selecionadas de uma categoria
		categorias.append(1, 0);
		categorias.append(2, 0);
		categorias.append(3, 0);
		categorias.append(4, 0);
		categorias.append(5, 0);
		categorias.append(6, 0);
		
		// The outer join with IFNULL gives never-seen questions a count of 0, so they sort first,
		// with ties shuffled by RANDOM().
		Cursor c = db.rawQuery("SELECT p.idPergunta, p.idCategoria, IFNULL(e.numeroAcertou, 0) as nc, IFNULL(e.numeroApareceu, 0) as na FROM pergunta as p LEFT OUTER JOIN estatisticas_temp as e ON p.idPergunta = e.idPergunta WHERE (idDificuldadeNovo = '" + dificuldade + "') ORDER BY na ASC, RANDOM()", null);

		if(c.moveToFirst())
		{
			while(!c.isAfterLast())
			{
				int categoria = c.getInt(c.getColumnIndex("idCategoria"));
				// A category outside 1 to 6 reads 0 from SparseIntArray.get and is then added by
				// put, so it also takes one slot.
				if(categorias.get(categoria) < 1) //1 perguntas por cateforia, 5 perguntas de 5 categorias diferentes por dificuldade //maximo 25 perguntas
				{
					categorias.put(categoria, categorias.get(categoria) + 1);
					perguntas.add(c.getInt(c.getColumnIndex("idPergunta")));
				}
				if(perguntas.size() == 5) break;
				c.moveToNext();
			}
		}
		c.close();

		return perguntas;
	}

	/**
	 * Returns null when no question has that id.
	 */
	public Pergunta getPergunta(int index)
	{
		Pergunta p = null;

		Cursor c = db.rawQuery("SELECT * FROM pergunta WHERE idPergunta = '" + index + "';", null);
		if(c.moveToFirst())
		{
			p = new Pergunta();

			p.ID = c.getInt(c.getColumnIndex("idPergunta"));
			p.Pergunta = c.getString(c.getColumnIndex("Pergunta"));
			p.RespostaCerta = c.getString(c.getColumnIndex("Resposta_correta"));
			p.RespostaErrada1 = c.getString(c.getColumnIndex("Resposta_errada_1"));
			p.RespostaErrada2 = c.getString(c.getColumnIndex("Resposta_errada_2"));
			p.RespostaErrada3 = c.getString(c.getColumnIndex("Resposta_errada_3"));
			p.Dificuldade = c.getInt(c.getColumnIndex("idDificuldadeNovo"));

			c.close();
		}
		c.close();

		return p;
	}

	/**
	 * The Pergunta fields carry counts as strings here, as the trailing comments say; null for an
	 * unknown id.
	 */
	public Pergunta getPerguntaStats(int index)
	{
		Pergunta p = null;

		Cursor c = db.rawQuery("SELECT p.*, (case e.numeroAcertou when null then '-1' else e.numeroAcertou end) as nc, (case e.numeroApareceu when null then '-1' else e.numeroApareceu end) as na FROM pergunta as p LEFT OUTER JOIN estatisticas_temp as e ON p.idPergunta = e.idPergunta WHERE p.idPergunta = '" + index + "';", null);
		if(c.moveToFirst())
		{
			p = new Pergunta();

			p.ID = c.getInt(c.getColumnIndex("idDificuldade"));
			p.Pergunta = "" + c.getInt(c.getColumnIndex("numeroApareceu")); //Numero de vezes que a pergunta saiu
			p.RespostaCerta = "" + c.getInt(c.getColumnIndex("numeroCerto")); //Numero de vezes que a pergunta saiu certa
			p.RespostaErrada1 = "" + c.getInt(c.getColumnIndex("nc")); //Numero de vezes que a pergunta saiu certa (temp)
			p.RespostaErrada2 = "" + c.getInt(c.getColumnIndex("na")); //Numero de vezes que a pergunta saiu (temp)

			c.close();
		}
		c.close();

		return p;
	}
	
	/**
	 * -1 when no question has that id.
	 */
	public int getVersaoPergunta(int idPergunta){
		String sql = "SELECT Versao FROM pergunta WHERE idPergunta = '" + idPergunta + "';";
		
		int versao;
		Cursor c = db.rawQuery(sql, null);
		if(c.moveToFirst()){
			versao = c.getInt(c.getColumnIndex("Versao"));
		}
		else{
			versao = -1;
		}
		c.close();
		return versao;
	}

	/**
	 * Serialises every estatisticas row as space-separated id,appeared,correct triples, such as
	 * "12,3,1 40,1,0"; empty string when the table is empty.
	 */
	public String getEstatisticas()
	{
		String stats = "";
		Cursor c = db.rawQuery("SELECT * FROM estatisticas", null);
		while(c.moveToNext()){
			if(stats.equals("")) stats = c.getInt(c.getColumnIndex("idPergunta")) + "," + c.getInt(c.getColumnIndex("numeroApareceu")) + "," + c.getInt(c.getColumnIndex("numeroAcertou"));
			else stats +=  " " + c.getInt(c.getColumnIndex("idPergunta")) + "," + c.getInt(c.getColumnIndex("numeroApareceu")) + "," + c.getInt(c.getColumnIndex("numeroAcertou"));
		}
		c.close();
		return stats;
	}
	//materialize the cross-apps
	public ArrayList<CrossApp> getApps(){
		ArrayList<CrossApp> arr = new ArrayList<CrossApp>();
		String sql = "SELECT * From app ORDER BY RANDOM();";
		Cursor c = db.rawQuery(sql, null);
		
		while(c.moveToNext()){
			CrossApp ca = new CrossApp();
			ca.id = c.getInt(c.getColumnIndex("id"));
			ca.img = c.getString(c.getColumnIndex("img"));
			ca.url = c.getString(c.getColumnIndex("url"));
			ca.name = c.getString(c.getColumnIndex("name"));
			arr.add(ca);
		}
		
		c.close();
		return arr;
	}

	/**
	 * Upsert into SavedValues through CONFLICT_REPLACE; the value comes first and the key second.
	 */
	public void insertValue(String Value, String Field)
	{
		ContentValues cv = new ContentValues();
		cv.put("Name", Field);
		cv.put("Value", Value);

		db.insertWithOnConflict("SavedValues", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Stored under VersaoOnline, the key atualizaPerguntas reads.
	 */
	public void updateVersao(int novaVersao)
	{	
		insertValue(""+novaVersao, "VersaoOnline");
	}

	/**
	 * Counts one appearance, plus one correct when value is true, in three places: the question
	 * row, the lasting estatisticas table and estatisticas_temp, which drives selection. In each
	 * stats table an existing row is incremented, otherwise a row with 1 appearance and 1 or 0
	 * correct is inserted.
	 */
	public void updatePergunta(int ID, boolean value)
	{
		if(value) db.execSQL("UPDATE pergunta SET numeroApareceu = numeroApareceu + 1, numeroCerto = numeroCerto + 1 WHERE idPergunta = '" + ID + "'");
		else db.execSQL("UPDATE pergunta SET numeroApareceu = numeroApareceu + 1 WHERE idPergunta = '" + ID + "'");

		String sql = "SELECT COUNT(idPergunta) as count FROM estatisticas WHERE idPergunta = '" + ID + "'";
		Cursor c = db.rawQuery(sql, null);
		if(c.moveToFirst() && c.getInt(c.getColumnIndex("count")) > 0)
		{
			c.close();
			if(value) db.execSQL("UPDATE estatisticas SET numeroApareceu = numeroApareceu + 1, numeroAcertou = numeroAcertou + 1 WHERE idPergunta = '" + ID + "'");
			else db.execSQL("UPDATE estatisticas SET numeroApareceu = numeroApareceu + 1 WHERE idPergunta = '" + ID + "'");
		}
		else
		{
			c.close();
			db.execSQL("INSERT INTO estatisticas(idPergunta, numeroApareceu, numeroAcertou) VALUES('" + ID + "', '1', " + (value ? "'1'" : "'0'") + ")");
		}
		
		sql = "SELECT COUNT(idPergunta) as count FROM estatisticas_temp WHERE idPergunta = '" + ID + "'";
		c = db.rawQuery(sql, null);
		if(c.moveToFirst() && c.getInt(c.getColumnIndex("count")) > 0)
		{
			c.close();
			if(value) db.execSQL("UPDATE estatisticas_temp SET numeroApareceu = numeroApareceu + 1, numeroAcertou = numeroAcertou + 1 WHERE idPergunta = '" + ID + "'");
			else db.execSQL("UPDATE estatisticas_temp SET numeroApareceu = numeroApareceu + 1 WHERE idPergunta = '" + ID + "'");
		}
		else
		{
			c.close();
			db.execSQL("INSERT INTO estatisticas_temp(idPergunta, numeroApareceu, numeroAcertou) VALUES('" + ID + "', '1', " + (value ? "'1'" : "'0'") + ")");
		}
	}

	/**
	 * Values below 1 are ignored. The amount is added to four totals: overall, temp, this week's
	 * and this month's key, built from the Calendar week of year and the month counted from 1. A
	 * missing, empty, "<null>" or non-positive stored total counts as 0; stored "250.0" plus 50
	 * stores "300.0".
	 */
	public void updateDinheiro(float valor){
		if(valor < 1) return;
		
		String dinheiroAcumulado = getValue("Dinheiro");
		float valorTemp = valor;
		if(dinheiroAcumulado != null && !dinheiroAcumulado.equals("") && !dinheiroAcumulado.equals("<null>")){
			float acumulado = Float.parseFloat(dinheiroAcumulado);
			if(acumulado > 0) valorTemp += acumulado;
		}
		insertValue(valorTemp+"", "Dinheiro");

		dinheiroAcumulado = getValue("DinheiroTemp");
		valorTemp = valor;
		if(dinheiroAcumulado != null && !dinheiroAcumulado.equals("") && !dinheiroAcumulado.equals("<null>")){
			float acumulado = Float.parseFloat(dinheiroAcumulado);
			if(acumulado > 0) valorTemp += acumulado;
		}
		insertValue(valorTemp+"", "DinheiroTemp");
		
		dinheiroAcumulado = getValue("DinheiroTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
		valorTemp = valor;
		if(dinheiroAcumulado != null && !dinheiroAcumulado.equals("") && !dinheiroAcumulado.equals("<null>")){
			float acumulado = Float.parseFloat(dinheiroAcumulado);
			if(acumulado > 0) valorTemp += acumulado;
		}
		insertValue(valorTemp+"", "DinheiroTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
		
		dinheiroAcumulado = getValue("DinheiroTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
		valorTemp = valor;
		if(dinheiroAcumulado != null && !dinheiroAcumulado.equals("") && !dinheiroAcumulado.equals("<null>")){
			float acumulado = Float.parseFloat(dinheiroAcumulado);
			if(acumulado > 0) valorTemp += acumulado;
		}
		insertValue(valorTemp+"", "DinheiroTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
		
		// Sends the totals only when idUtilizador is set, a connection test passes and
		// App.isContraRelogio is false.
		if(!Utils.isEmptyDB(getValue("idUtilizador"))){
			if(TestConnection.test() && !App.isContraRelogio) new EnviaDinheiroTask().execute();
		}
	}

	/**
	 * Fetches the question by id from the remote getPergunta call and upserts each returned
	 * object, remote counts included. Returns false when the download gives null or a field is
	 * missing or of the wrong type; rows written before such an error stay.
	 */
	public boolean updatePergunta(int idPergunta, Context ctx) 
	{
		JSONArray update = AcessoExterno.downloadDados(ctx, "getPergunta", new String[]{"idp"}, new String[]{""+idPergunta});

		if(update != null){
			try
			{
				for(int i = 0; i < update.length(); i++)
				{
					JSONObject up = update.getJSONObject(i);

					ContentValues cv = new ContentValues();

					cv.put("idPergunta", up.getInt("id"));
					cv.put("Pergunta", up.getString("Pergunta"));
					cv.put("Resposta_correta", up.getString("Resposta_correta"));
					cv.put("Resposta_errada_1", up.getString("Resposta_errada_1"));
					cv.put("Resposta_errada_2", up.getString("Resposta_errada_2"));
					cv.put("Resposta_errada_3", up.getString("Resposta_errada_3"));
					cv.put("idDificuldade", up.getInt("idDificuldade"));
					cv.put("idDificuldadeNovo", up.getInt("idDificuldadeNovo"));
					cv.put("idCategoria", up.getInt("idCategoria"));
					cv.put("numeroApareceu", up.getInt("Numero_vezes_apareceu"));
					cv.put("numeroCerto", up.getInt("Numero_respostas_corretas"));
					cv.put("Versao", up.getInt("Versao"));

					db.insertWithOnConflict("pergunta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}

				return true;
			}catch(Exception e){ e.printStackTrace(); }
		}
		return false;
	}

	public boolean updateCrossApps() {
		boolean success = false;

		try {
			// A SavedValues flag stops a refresh while another is marked running; it is reset to
			// "0" after the try, on success or failure.
			if (getValue("key_cross_promotion_is_loading").equals("1")) return success;
			
			insertValue("1", "key_cross_promotion_is_loading");
			RssFeed feed = RssReader.read(new URL(App.Companion.getMyString(R.string.url_feed_more_apps)));

			String id;
			String lang;
			String img;
			String imgString;

			String idDelim = "?p=";
			String urlDelim = "<a href=\"";
			String imgDelim = "<img";
			String imgSrcDelim = "src=\"";
			String langDelim = "alt=\"";

			insertValue(feed.getDescription(), "key_cross_promotion_num_downloads");

			for(RssItem rssItem : feed.getRssItems()) {
				id = "";
				lang = App.Companion.getMyString(R.string.language);

				// The id is the text after "?p=" in the item's guid; items without it are not
				// stored.
				int index = rssItem.getGuid().indexOf(idDelim);
				if(index > 0) id = rssItem.getGuid().substring(idDelim.length() + index);

				// Takes the first link's href as url, then narrows to the first img tag to read
				// its src and, if present, its alt as the language.
				String content = rssItem.getContent();
				content = content.substring(content.indexOf(urlDelim)+urlDelim.length());
				String url = content.substring(0, content.indexOf("\""));

				content = content.substring(content.indexOf(imgDelim)+imgDelim.length());
				content = content.substring(0, content.indexOf(">"));
				
				imgString = content.substring(content.indexOf(imgSrcDelim)+imgSrcDelim.length());
				img = imgString.substring(0, imgString.indexOf("\""));

				index = content.indexOf(langDelim);
				if(index > 0){
					content = content.substring(langDelim.length() + index);

					index = content.indexOf("\"");
					if(index > 0) lang = content.substring(0, index);
					else lang = App.Companion.getMyString(R.string.language);

					// An alt longer than two characters is not taken as a language code, so the
					// app's own language is used.
					if(lang.length() > 2) lang = App.Companion.getMyString(R.string.language);
				}

				// Only items with an id and the app's language are stored; img holds what
				// FileCopy.downloadInternal returns for the image address.
				if(!Utils.isEmpty(id) && lang.equals(App.Companion.getMyString(R.string.language))){
					ContentValues cv = new ContentValues();

					cv.put("id", id);
					cv.put("img", FileCopy.downloadInternal(App.Companion.getContext(), img, ""));
					cv.put("url", url);
					cv.put("name", rssItem.getTitle());

					db.insertWithOnConflict("app", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			success = true;
		} catch (Exception e) {e.printStackTrace();}

		insertValue("0", "key_cross_promotion_is_loading");
		return success;
	}

	/**
	 * Keeps only the listed question ids; [3, 7] builds the list '3','7'.
	 */
	public void deletePerguntasNotIn(ArrayList<Integer> ids)
	{
		String idsSQL = "";
		for(Integer ID : ids)
		{
			if(idsSQL.equals("")) idsSQL = "'" + ID + "'";
			else idsSQL += ",'" + ID + "'";
		}

		String sql = "DELETE FROM pergunta WHERE idPergunta NOT IN (" + idsSQL + ")";
		db.execSQL(sql);
	}
	
	/**
	 * Clears only the lasting estatisticas table; estatisticas_temp keeps its counts.
	 */
	public void apagaEstatisticas()
	{
		String sql = "DELETE FROM estatisticas WHERE 1 = 1";
		db.execSQL(sql);
	}

	/**
	 * Blanks the account keys instead of deleting rows; the current week's and month's money
	 * totals go to "0", while other weeks, other months and the overall Dinheiro stay. Any active
	 * Facebook session is closed and its token cleared.
	 */
	public void logout(){
		insertValue("", "Username");
		insertValue("", "CodigoSync");
		insertValue("", "idUtilizador");
		insertValue("", "idFacebook");
		insertValue("", "DinheiroTemp");
		insertValue("", "recordTempo");
		insertValue("", "AutorizacaoEnviarPergunta");
		
		insertValue("0", "DinheiroTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
		insertValue("0", "DinheiroTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
		insertValue("", "TempoTemp-Semana" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
		insertValue("", "TempoTemp-Mes" + (Calendar.getInstance().get(Calendar.MONTH) + 1));
		insertValue("0", "alterouPassword");
		insertValue("", "FotoUtilizador");
		
		if(Session.getActiveSession() != null){
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}
}
