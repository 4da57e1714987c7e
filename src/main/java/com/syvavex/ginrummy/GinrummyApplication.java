/*
 * Tells the shared hall library which gin rummy classes and settings to use. These are the model
 * and game factories, the table creation screen, the game class, and the billing key and sign-in
 * server id read from string resources. Logging and logging to a file are on while the debug flag
 * is off.
 */
package com.syvavex.ginrummy;

import android.app.Activity;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.ginrummy.game.GameFactory;
import com.syvavex.ginrummy.mainhall.CreateTableActivity;
import com.syvavex.ginrummy.model.ModelFactory;

/**
 * Gin rummy application: names the gin rummy classes to the hall library. Release build settings.
 */
public class GinrummyApplication extends BaseApplication {

	@Override
	public Class<? extends AbstractModelFactory> getModelFactoryClass() {
		return ModelFactory.class;
	}

	@Override
	public Class<? extends AbstractGameFactory> getGameFactoryClass() {
		return GameFactory.class;
	}

	@Override
	public Class<? extends Activity> getCreateTableActivity() {
		return CreateTableActivity.class;
	}

	@Override
	public String getBillingApiKey() {
		return getString(R.string.billing_api_key);
	}

	@Override
	public Class<? extends Game> getGameClass() {
		return Ginrummy.class;
	}

	@Override
	public String getGooglePlusClientServerId() {
		return getString(R.string.google_plus_client_server_id);
	}

	@Override
	public boolean isLogEnabled() {
		// Logging stays on even though isDebugBuild returns false.
		return true;
	}

	@Override
	public boolean logToFile() {
		return true;
	}

	@Override
	public boolean isDebugBuild() {
		return false;
	}
}
