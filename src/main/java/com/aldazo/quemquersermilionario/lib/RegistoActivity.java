/*
 * Registers a new account from a username, password and confirmation form. Fields are checked
 * locally first; if they pass, RegistoTask sends username and password through
 * AcessoExterno.enviaDados under the action "enviaUsername" while a cancelable progress dialog is
 * shown. The btn_login button stays disabled while a submission is pending. A validation error, a
 * cancelled dialog or a server error re-enables it. On success the server's ID and sync code are
 * stored and the activity finishes.
 */
package com.aldazo.quemquersermilionario.lib;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity;
import com.aldazo.quemquersermilionario.lib.popup.PopUp;
import com.aldazo.quemquersermilionario.lib.utils.AcessoExterno;
import com.aldazo.quemquersermilionario.lib.utils.TestConnection;
import com.aldazo.quemquersermilionario.lib.utils.Utils;

import org.json.JSONObject;

public class RegistoActivity extends SuperActivity
{
	/**
	 * The pending submission, or null; kept so a new tap or a cancelled dialog can cancel it.
	 */
	RegistoTask rgt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.old_registo_conta);
		
		final EditText txtUsername = (EditText)findViewById(R.id.txt_username);
		int maxLength = 20;
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		txtUsername.setFilters(FilterArray); 
		
		 final EditText txtRepetirPass = (EditText)findViewById(R.id.txt_confirmarPassword);
		 txtRepetirPass.setOnEditorActionListener(new TextView.OnEditorActionListener()
		 {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		        {
		            // Only the keyboard's send action on the last field submits the form, just as
		            // the button does.
		            if (actionId == EditorInfo.IME_ACTION_SEND) 
		            {
		            	EnviarRegistoBtn_click(v); 
		            }

		            /*
		             * Return false so that the current input connection can handle
		             * dropping the IME
		             */
		            return false;
		        }
		 }); 
	}
	
	
	public void EnviarRegistoBtn_click(View v)
	{
		// Disabled before validating so repeated taps can't queue duplicate registrations; each
		// failing path must re-enable it.
		findViewById(R.id.btn_login).setEnabled(false);
		
		if (rgt != null)
			rgt.cancel(true);
		
		// Only the first failing check sets the message: no connection, then any empty field, then
		// mismatched passwords. An empty erro means all checks passed.
		String erro = "";
		String nome = ((EditText)findViewById(R.id.txt_username)).getText().toString();
		String password = ((EditText)findViewById(R.id.txt_password)).getText().toString();
		String confirmarPassword = ((EditText)findViewById(R.id.txt_confirmarPassword)).getText().toString();
		
		//validacao se esta tudo ok
		if (!TestConnection.test())
			erro = getString(R.string.errorNoInternet);
		else if (Utils.isEmpty(nome) || Utils.isEmpty(password) || Utils.isEmpty(confirmarPassword))
			erro = getString(R.string.fillAllFields);
		else if (!password.equals(confirmarPassword))
			erro = getString(R.string.differentPasswords);

		//se houver erro, mostra
		if (!erro.equals(""))
		{
			findViewById(R.id.btn_login).setEnabled(true);
			
			PopUp.show(RegistoActivity.this, 0, 1);
			PopUp.setMensagem(erro);
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PopUp.INSTANCE.hide(false);
				}
			}, 1);
		}
		//se nao houver erro
		else
		{
			if (rgt != null)
			{
				rgt.cancel(true);
				rgt = null;
			}
			
			rgt = new RegistoTask();
			// Positional: doInBackground reads params[0] as username and params[1] as password.
			rgt.execute(nome, password);
		}		
	}
	
	//Task para fazer o envio dos dados de registo
    private class RegistoTask extends AsyncTask<String, Integer, JSONObject> 
    {
        /**
         * Needs the activity, so the task must be built on the UI thread. It is set to null once
         * dismissed, so onCancelled and onPostExecute never dismiss it twice.
         */
        ProgressDialog pd = new ProgressDialog(RegistoActivity.this, R.style.progressTheme);
        
        public RegistoTask() 
    	{
        	pd.setIndeterminate(true);
        	pd.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_spinner));
    		pd.setCancelable(true);
    		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (rgt != null)
					{
						rgt.cancel(true);
						rgt = null;
						findViewById(R.id.btn_login).setEnabled(true);
					}
				}
			});
    		pd.setMessage(getString(R.string.a_enviar));
    	}
    	
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if (pd != null)
				pd.show();
		}

		@Override
        protected JSONObject doInBackground(String... params) 
        {
            JSONObject sucesso = AcessoExterno.enviaDados(RegistoActivity.this, "enviaUsername", new String[]{"idu", "idp"}, new String[]{params[0], params[1]});
            return sucesso;
        }
        
        /**
         * After cancel(true) this runs instead of onPostExecute, so it closes the dialog and
         * re-enables the button.
         */
        @Override
        protected void onCancelled() 
        {
			try
			{
				if (pd != null)
				{
					pd.dismiss();
					pd = null;
				}
			}
			catch(Exception e)
			{
				
			}
			
			findViewById(R.id.btn_login).setEnabled(true);
        }

        
        @Override
        protected void onPostExecute(JSONObject res)
        {
        	try
        	{
        		if (pd != null)
				{
					pd.dismiss();
					pd = null;
				}
        	}
        	catch(Exception ex){}
        	
        	// Defaults to 0, so a null result or a missing CodigoErro shows generalError.
        	int codigo_erro = 0;
        	
        	try
        	{
        		codigo_erro = res.getInt("CodigoErro");
        	}
        	catch(Exception ex){}
        	
        	String erro;
        	
        	switch (codigo_erro)
			{
        		// Code 1 is success: the typed username, ID, Codigo and alterouPassword "1" are
        		// stored and the activity closes. If ID is missing, the exception also skips
        		// storing Codigo.
        		case 1:
        			EditText txt_nome = (EditText)findViewById(R.id.txt_username);
        			
        			String temp = txt_nome.getText().toString();
        	    	App.OldDB().insertValue(temp, "Username");
        	    	
        	    	//guarda codigo e id na BD
        	    	try
        	    	{
        	    		App.OldDB().insertValue(res.getString("ID"), "idUtilizador");
            	    	App.OldDB().insertValue(res.getString("Codigo"), "CodigoSync");
        	    	}
        	    	catch(Exception ex){}
        	    	
        	    	App.OldDB().insertValue("1", "alterouPassword");
        	    	
        	    	App.veioDoRegistoComSucesso = true;
        	    	
        	    	finish();
        			return;
        			
        		case 2:
        			erro = getString(R.string.erro_username_existe);
        			break;
        			
			    default:
			    	erro = getString(R.string.generalError);
			    	break;	
			}
        	
        	//lanca mensagem de erro
        	PopUp.show(RegistoActivity.this, 0, 1);
			PopUp.setMensagem(erro);
			PopUp.setTextoEListenerBotao(getString(R.string.ok), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PopUp.INSTANCE.hide(false);
				}
			}, 1);
			
			findViewById(R.id.btn_login).setEnabled(true);
        }
	}
}
