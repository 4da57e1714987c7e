/*
 * Collects a support request on a form and posts it to a support server. On the first resume, an
 * InitializationTask fetches a form key and the topic list. When a session exists, it also
 * prefills name and e-mail from account data. The key and categoriesList that it fills are later
 * read by the topic picker and by SubmitTask. submit() checks the fields on the UI thread, then
 * SubmitTask sends a multipart POST and shows a dialog whose OK closes the screen on either
 * outcome. selectedCategoryIndex links picker and submission, with -1 meaning no topic chosen.
 */
package com.syvavex.base.support;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.GameConfig;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.zenberel.utils.AdvancedLogger;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.SafeProgressDialog;
import com.zenberel.utils.SharedHTTPClient;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity{
	private Button submitButton;
	private EditText nameEdit;
	private EditText loginEdit;
	private EditText emailEdit;
	private EditText issueEdit;
	private Button gameEdit;
	private Button topicEdit;
	private EditText commentEdit;
	/**
	 * Form key returned by the initialization request and sent back unchanged as the "key" part on
	 * submit.
	 */
	private String key;
	/**
	 * Set only after a load that parsed key and categories, so onResume starts a new
	 * InitializationTask on each resume until one succeeds.
	 */
	private boolean initialized;
	
	private ViewGroup fullFooter;
	private ViewGroup shortFooter;
	
	/**
	 * True when the HTTP client already had a user at creation; reported through
	 * isAuthorizationRequires.
	 */
	private boolean isAuthorised = false;
	
	/**
	 * Index into categoriesList, or -1 while no topic has been chosen; submit refuses to send
	 * while it is -1.
	 */
	private int selectedCategoryIndex = -1;
	
	/**
	 * Appended to by InitializationTask on a background thread and read on the UI thread by the
	 * picker and SubmitTask.
	 */
	private List<Category> categoriesList = new LinkedList<Category>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.contact_us);
        
        submitButton = (Button)findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				submit();
			}
		});
        
        nameEdit = (EditText)findViewById(R.id.nameEdit);
        loginEdit = (EditText)findViewById(R.id.loginEdit);
        emailEdit = (EditText)findViewById(R.id.emailEdit);
        issueEdit = (EditText)findViewById(R.id.issueEdit);
        gameEdit = (Button)findViewById(R.id.gameEdit);
        topicEdit = (Button)findViewById(R.id.topicEdit);
        commentEdit = (EditText)findViewById(R.id.commentEdit);
        
        // With a logged-in user the login is shown read-only; otherwise the whole login row is
        // hidden. The login sent on submit always comes from the client, never from this field.
        HTTPClient cl = HTTPClient.getInstance();
        if(!TextUtils.isEmpty(cl.getUser())){
            loginEdit.setText(cl.getUser());
        	loginEdit.setFocusable(false);
        	loginEdit.setFocusableInTouchMode(false);
        	loginEdit.setClickable(false);
        	loginEdit.setEnabled(false);
            isAuthorised = true;
        }else{
        	findViewById(R.id.loginContainer).setVisibility(View.GONE);
        }
        
        // The game field is a Button made non-interactive that only displays the app's game name;
        // the game id actually sent comes from Game.
        gameEdit.setText(BaseApplication.getInstance().getString(R.string.game_name));
        gameEdit.setFocusable(false);
        gameEdit.setFocusableInTouchMode(false);
        gameEdit.setClickable(false);
        
		topicEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTopicsPicker();				
			}
		});
        
        TextView terms = (TextView)findViewById(R.id.terms);
        // The conditions text is HTML, and a tap anywhere on it opens WebViewActivity with the
        // terms-URL flag set.
        terms.setText(Html.fromHtml(getString(R.string.contact_us_conditions)));
        terms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ContactUsActivity.this, WebViewActivity.class);
				intent.putExtra(WebViewActivity.INTENT_PARAM_USE_TERMS_URL, true);
				startActivity(intent);
			}
		});
        
        this.fullFooter = (ViewGroup)findViewById(R.id.fullFooter);
        this.shortFooter = (ViewGroup)findViewById(R.id.shortFooter);
        
        // Exactly one footer is visible: the full one in Mode.FULL, the short one in every other
        // mode.
        if(Mode.getCurrentMode() == Mode.FULL){
        	this.fullFooter.setVisibility(View.VISIBLE);
        	this.shortFooter.setVisibility(View.GONE);
        }else{
            this.fullFooter.setVisibility(View.GONE);
            this.shortFooter.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onResume() {    	
    	super.onResume();
    	// Also runs on later resumes while no load has succeeded, which retries after a failure
    	// that left the screen open.
    	if(!initialized){
    		new InitializationTask().execute();
    	}
    	GameConfig gameConfig = GameConfig.getCurrentConfig();
    	if (gameConfig.needsUpdate()) {
    		gameConfig.update();
    	}
    }
    
    @Override
    public boolean isAuthorizationRequires() {
    	return isAuthorised;
    }
    
    /**
     * Shows a wheel dialog of category names. Moving the wheel writes selectedCategoryIndex
     * immediately; OK copies the chosen name into topicEdit, while Cancel or back restores the
     * index held before the dialog opened.
     */
    private void showTopicsPicker(){
    	// Snapshot taken before onItemSelected starts changing the field, so cancelling can undo
    	// the scrolling.
    	final int previousSelectedPosition = selectedCategoryIndex;
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View topicPickerDialog = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
		final CenteredListView topicPicker = (CenteredListView)topicPickerDialog.findViewById(R.id.yearPicker); 
		
		ArrayAdapter<String> topicPickerAdapter = new ArrayAdapter<String>(this, R.layout.simple_cell);
		
		for(Category category : this.categoriesList){
			topicPickerAdapter.add(category.name);
		}
		
		topicPicker.setAdapter(topicPickerAdapter);
		topicPicker.setCellHeight(DIPConvertor.dptopx(48));
		// The wheel opens on the current topic, or on row 0 when none has been chosen yet.
		topicPicker.setSelectedIndex(selectedCategoryIndex == -1 ? 0 : selectedCategoryIndex);
		topicPicker.setInfinite(false);
		
		builder.setCancelable(true);
		builder.setView(topicPickerDialog);
		builder.setTitle(getString(R.string.contact_us_topic));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The list is empty while loading has not finished or has failed; OK then changes
				// nothing.
				if(categoriesList.isEmpty()){
					return;
				}
				// A value of -1 here means the wheel was not moved from its starting row, so row 0
				// is accepted.
				if(selectedCategoryIndex == -1){
					selectedCategoryIndex = 0;
				}
				
				topicEdit.setText(categoriesList.get(selectedCategoryIndex).name);
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				selectedCategoryIndex = previousSelectedPosition;
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				selectedCategoryIndex = previousSelectedPosition;				
			}
		});
		
		topicPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {			
			@Override
			public void onItemSelected(CenteredListView listView, int row) {
				selectedCategoryIndex = row;
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
    }
    
    /**
     * Checks run in a fixed order (name, e-mail presence, e-mail format, topic, comment). The
     * first failure shows its message and stops, so only one error appears at a time.
     */
    private void submit(){
    	if(TextUtils.isEmpty(nameEdit.getText())){
    		MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_name);
    		return;
    	}
    	
    	if(TextUtils.isEmpty(emailEdit.getText())){
    		MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_e_mail);
    		return;
    	}
    	Pattern emailPattern = Pattern.compile(".+\\@.+\\..+");    	
    	if(!emailPattern.matcher(emailEdit.getText()).find()){
    		MessageBox.show(this, R.string.error, R.string.contact_us_invalid_e_mail);
    		return;
    	}
    	
    	if(selectedCategoryIndex == -1){
    		MessageBox.show(this, R.string.error, R.string.contact_us_please_select_a_topic);
    		return;
    	}
    	
    	if(TextUtils.isEmpty(commentEdit.getText())){
    		MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_comment);
    		return;
    	}
    	
    	// SubmitTask reads these by position: 0 issue (may be empty), 1 name, 2 e-mail, 3 comment.
    	SubmitTask task = new SubmitTask();
    	task.execute(issueEdit.getText().toString(), 
    			nameEdit.getText().toString(), 
    			emailEdit.getText().toString(),
    			commentEdit.getText().toString()
    	);
    }
 
    /**
     * One topic: the id is sent as the "category" part and the name is shown in the picker.
     */
    private static class Category{
    	Category(String id, String name){
    		this.id = id;
    		this.name = name;
    	}
    	String id;
    	String name;
    }
	private class InitializationTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		
		/**
		 * Filled from account data on the background thread and applied in onPostExecute only when
		 * non-empty, even if the load failed.
		 */
		private String email;
		private String name;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			dialog = SafeProgressDialog.show(ContactUsActivity.this, getString(R.string.wait), null);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("json", "1"));
				// The language code is the app's locale string in upper case.
				paramList.add(new BasicNameValuePair("lang", getString(R.string.locale).toUpperCase()));
				HttpResponse response = SharedHTTPClient.executeGet("http://www.support-site.example/cgi-bin/contactus2.plx", paramList);
				// A null response or any status outside 200–299 is turned into an exception, so
				// the task returns false.
				if(response == null || response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300){
					throw new Exception();
				}
				String json = InputStreamUtils.toString(response.getEntity().getContent());
				JSONObject obj = new JSONObject(json);
				
				// A non-zero "code" in the reply counts as a failed load.
				if(obj.getInt("code") != 0){
					throw new Exception();
				}
				
				key = obj.getString("key");
				
				JSONObject categoriesObj = obj.getJSONObject("categories"); 
				// Each key of the "categories" object is a category id and its value is the
				// display name.
				for(Iterator<String> it = categoriesObj.keys(); it.hasNext(); ){
					String categoryId = it.next();  
					String categoryName = categoriesObj.getString(categoryId);					
					categoriesList.add(new Category(categoryId, categoryName));
				}
				// Account data is requested only with a session. Its failure is caught on its own,
				// so the form still loads, just without prefill.
				if(!TextUtils.isEmpty(HTTPClient.getInstance().getSession())){
					try{
						Map<String, String> info = ApiWrapper.requestAction("account", null);
						for(String key : info.keySet()){
							Log.d(key+" = "+info.get(key));
						}
						email = ParseUtils.objToStr(info.get("email"));
						JSONObject realName = new JSONObject(info.get("real_name"));
						// Built as first name, a space, last name, e.g. "Ann" and "Lee" give "Ann
						// Lee".
						name = ParseUtils.objToStr(realName.getString("first_name")) + " " + ParseUtils.objToStr(realName.getString("last_name"));
					}catch (Exception e){
						if (Log.LOG_ENABLED) {
							Log.w("Cannot load account information");
							e.printStackTrace();
						}
					}
					
				}
				initialized = true;
				return true;
			}catch (Exception ex) {
				if (Log.LOG_ENABLED)
					ex.printStackTrace();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if(!TextUtils.isEmpty(email)){
				emailEdit.setText(email);
			}
			if(!TextUtils.isEmpty(name)){
				nameEdit.setText(name);
			}
			// On failure, a generic error dialog whose OK closes the screen appears only when
			// notifyUserIfNoConnection returns false. When it returns true, the screen stays open
			// and the next resume retries.
			if(!result && !InternetConnection.notifyUserIfNoConnection(ContactUsActivity.this)){
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.contact_us_error);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();						
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	
    /**
     * Sends the form as a multipart POST. On a non-zero server code it keeps the server's message,
     * and both outcomes end in a dialog that closes the screen.
     */
    private class SubmitTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;
		/**
		 * Server-supplied message for a rejected request; when empty, the generic error string is
		 * shown instead.
		 */
		private String errorMessage;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			dialog = SafeProgressDialog.show(ContactUsActivity.this, getString(R.string.wait), null);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try{
				HTTPClient client = HTTPClient.getInstance();
				String login = client.getUser();
				String sid = client.getSession();
	
					
					String issue = params[0];
					
					final HttpPost request = new HttpPost("https://www.support-site.example/cgi-bin/contactus2.plx");
					final MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					entity.addPart("json", new StringBody("1"));
					// usr and sid are sent only when both the session and the login are non-empty.
					if (!TextUtils.isEmpty(sid)&&!TextUtils.isEmpty(login)) {
						entity.addPart("usr", new StringBody(login));
						entity.addPart("sid", new StringBody(sid));
					}
					
					entity.addPart("gameid", new StringBody(Integer.toString(Game.getInstance().getGameId())));
					if(!TextUtils.isEmpty(issue)){
						entity.addPart("issue", new StringBody(issue));
					}
					// User-typed fields are encoded as UTF-8; the fixed values use StringBody's
					// default charset.
					entity.addPart("name", new StringBody(params[1], Charset.forName("UTF-8")));
					entity.addPart("email", new StringBody(params[2], Charset.forName("UTF-8")));
					// submit() only starts this task when selectedCategoryIndex is not -1, so the
					// lookup targets a chosen topic.
					entity.addPart("category", new StringBody(categoriesList.get(selectedCategoryIndex).id));
					entity.addPart("Your_Comments", new StringBody(params[3], Charset.forName("UTF-8")));
					entity.addPart("key", new StringBody(key, Charset.forName("UTF-8")));
					
					// A combined log is attached only when a current player exists and the game
					// config allows sending logs.
					if(TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer() != null){
						if(GameConfig.getCurrentConfig().shouldSendLogs()) {
							entity.addPart("log", new FileBody(AdvancedLogger.getCombinedLog(ContactUsActivity.this), "game.log", "text/plain", "UTF-8"));
						}
					}
					// Game 9 always attaches a size-limited log
					if (Game.getInstance().getGameId() == 9) {
						entity.addPart("log", new FileBody(AdvancedLogger.getCombinedLogWithLimits(ContactUsActivity.this), "game.log", "text/plain", "UTF-8"));
					}
					
					request.setEntity(entity);
					// Runs on the shared HTTP client; a null response or a non-2xx status throws,
					// and the catch turns that into false.
					final HttpResponse response = SharedHTTPClient.getSharedClient().execute(request);
					if (response == null)
						throw new Exception("Invalid status code");
					if (response.getStatusLine().getStatusCode()<200 || response.getStatusLine().getStatusCode()>=300)
						throw new Exception("Invalid status code "+response.getStatusLine().getStatusCode());
					
					String json = InputStreamUtils.toString(response.getEntity().getContent());
					
					JSONObject obj = new JSONObject(json);
					// A non-zero code stores the server's message before throwing, so
					// onPostExecute can show it.
					if(obj.getInt("code") != 0){
						errorMessage = obj.getString("message");
						throw new Exception("Error: "+errorMessage);
					}
				return true;
			}catch (Exception ex) {
				Log.e("Cannot submit error report", ex);
				ex.printStackTrace();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// Success and failure both show a dialog whose OK finishes the activity.
			if(result){
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
				builder.setTitle(R.string.contact_us_title);
				builder.setMessage(R.string.contact_us_submitted);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();						
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
				builder.setTitle(R.string.error);
				builder.setMessage(TextUtils.isEmpty(errorMessage)?getString(R.string.contact_us_error):errorMessage);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();						
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
    }
}
