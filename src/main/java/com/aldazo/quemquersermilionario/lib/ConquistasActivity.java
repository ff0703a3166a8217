/*
 * Shows the achievement screen and rebuilds it on each resume: nine achievement slots appear in
 * full or dimmed according to the comma-separated ids stored in App.OldDB, next to a user card
 * with photo, name, top achievement and total winnings. loadAchivements finds the highest owned id
 * and passes it to setUserDetails, which uses the first achievement's name and medal when none is
 * owned. Tapping the winnings row opens LoginActivity only while no user id is stored.
 */
package com.aldazo.quemquersermilionario.lib;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity;
import com.aldazo.quemquersermilionario.lib.utils.Conquistas;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.aldazo.quemquersermilionario.lib.utils.WMImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Arrays;

public class ConquistasActivity extends SuperActivity{
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    	    		    	    	
    	setContentView(R.layout.activity_conquistas);
	}
    
    /**
     * Loading in onResume rather than onCreate makes achievements or a login gained on other
     * screens show on return.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	loadAchivements();
	}
    
    
    private void loadAchivements(){
    	
		// Le conquistas
        String temp = App.OldDB().getValue("Conquistas");
        ArrayList<String> idsConquistas = new ArrayList<String>();
        // An empty stored value leaves the list empty, so every slot is dimmed and lastIndex stays
        // 0.
        if(!Utils.isEmptyDB(temp)) {
	        idsConquistas = new ArrayList<String>(Arrays.asList(temp.split(",")));
        }
        
        int lastIndex = 0;
        // Slots run from 1 to 9, and their views and strings are found by names built from the
        // number, e.g. img_conquista3 and valor_conquista3. lastIndex ends as the highest owned
        // id, not a count: owning 2 and 5 gives 5.
        for(int i = 1; i < 10; ++i){
        	boolean hasAchivement = idsConquistas.contains(i + "");
        	if(hasAchivement) {
        		lastIndex = i;
        	}
        	ViewHelper.setAlpha(findViewById(getResources().getIdentifier("img_conquista"+i, "id", getPackageName())), hasAchivement ? 1.0F : .5F);
        	((TextView) findViewById(getResources().getIdentifier("txt_valor_conquista"+i, "id", getPackageName()))).setText( getString(R.string.money_format, (getString(getResources().getIdentifier("valor_conquista"+i, "string", getPackageName())))));
        }
        
        setUserDetails(lastIndex);
	}
    
    private void setUserDetails(int achivementIndex){
    	
    	// Ganhos acumulados
    	String valor = App.OldDB().getValue("Dinheiro");
    	valor = Utils.converteDinheiro(valor);
    	// A null from converteDinheiro is shown as 0.
    	if(valor == null) { 
    		valor = "0"; 
    	}
    	String valorAMostrar = "";
        int count = 0;
        // Walks the digits from the right and puts a space before every third one, so 1234567
        // becomes 1 234 567.
        for (int i = valor.length() - 1; i >= 0; i --) {
        	char c = valor.charAt(i);
        	valorAMostrar = c + valorAMostrar;
        	if (++count == 3) {
        		count = 0;
          	  	valorAMostrar = " " + valorAMostrar;
        	}
        }
        // The card is dimmed while no achievement is owned; the 0 is then raised to 1 only to pick
        // a name and a medal image.
        ViewHelper.setAlpha(findViewById(R.id.txt_conquistaUtilizador), achivementIndex>0?1.0F:0.5F);
        ViewHelper.setAlpha(findViewById(R.id.img_conquistaUtilizador), achivementIndex>0?1.0F:0.5F);
        
        if(achivementIndex == 0){
        	achivementIndex = 1;
        }
         
        
        String foto = App.OldDB().getValue("FotoUtilizador");
        float sizeInDip = 6.0F;
        // 6 dp converted to pixels sets the corner radius of the rounded photo.
        int pix = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDip, getResources().getDisplayMetrics());
        DisplayImageOptions options = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(pix))
		.cacheOnDisc()
		.build();
        if(!Utils.isEmpty(foto)) {
        	// A stored "-" clears the photo, any other value is loaded as a local file path, and
        	// an empty value shows the default avatar.
        	if(foto.equals("-")) {
        		((ImageView) findViewById(R.id.img_utilizador)).setImageBitmap(null);
        	}
        	else {
		    	WMImageLoader.displayImage("file://" + foto, (ImageView) findViewById(R.id.img_utilizador), options);
        	}
	    }
	    else {
	    	WMImageLoader.displayImage("drawable://" + App.Companion.getMyDrawable("img_default_user"), (ImageView) findViewById(R.id.img_utilizador), options);
	    }
        
        ((TextView) findViewById(R.id.txt_nomeUtilizador)).setText(!Utils.isEmptyDB(App.OldDB().getValue("idUtilizador")) ? App.OldDB().getValue("Username") : (getString(R.string.you)));
        
        ((TextView) findViewById(R.id.txt_conquistaUtilizador)).setText((Conquistas.getAchivementName(achivementIndex)));        
        
        ((ImageView) findViewById(R.id.img_conquistaUtilizador)).setImageResource(App.Companion.getMyDrawable("medalha_conquista_" + achivementIndex + "_lista"));
        
        ((TextView) findViewById(R.id.txt_ganhosAcumulados)).setText(getString(R.string.money_format, valorAMostrar));
        
        findViewById(R.id.ll_ganhosAcumulados).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				LoginBtn_click(v);
			}
		});
    }
    
    public void LoginBtn_click(View v) {

		// Does nothing when a user id is already stored.
		if(Utils.isEmptyDB(App.OldDB().getValue("idUtilizador"))){
			startActivity(new Intent(this, LoginActivity.class));
		}
	}
}
