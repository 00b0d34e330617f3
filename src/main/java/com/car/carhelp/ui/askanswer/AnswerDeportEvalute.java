/*
 * Lets a logged-in user rate a company on two star bars and a required text message, then posts
 * that evaluation to the server. Each change to a rating bar stores twice its star value in one of
 * two integer scores, which stay at 6 until a bar is touched. Submitting checks the message and
 * the stored user, builds the form fields and hands them to an ApiCaller. Its callback shows a
 * blocking loading dialog, closes the screen on success and shows a failure toast otherwise.
 * Analytics page tracking is paired across onResume and onPause.
 */
package com.car.carhelp.ui.askanswer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import cn.db.DataUtil;

import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AnswerDeportEvalute extends Activity implements View.OnClickListener,RatingBar.OnRatingBarChangeListener{

	/**
	 * Sent as ablityRate and holds twice the star rating, so 6 stands for three stars until the
	 * user moves the bar.
	 */
	int ablityScore=6;
	int attitudeScore=6;
	EditText etMessage;
	
	
	/**
	 * The company being rated, read from the "id" intent extra; it stays null when the extra is
	 * absent and is posted that way.
	 */
	String companyId;
	
	 @Override  
	 protected void onCreate(Bundle savedInstanceState) {  
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.activity_depot_evalute);  
		  if (getIntent()!=null)
		{
			companyId=getIntent().getStringExtra("id");
		}
		  RelativeLayout rlback=(RelativeLayout)findViewById(R.id.rl_back);
		  rlback.setOnClickListener(this);
		  Button bnEvalute=(Button)findViewById(R.id.bn_evalute_submit);
		  RatingBar ablityRate=(RatingBar)findViewById(R.id.ablityRate);
		  RatingBar attitudeRate=(RatingBar)findViewById(R.id.attitudeRate);
		  etMessage=(EditText)findViewById(R.id.et_message);
		  bnEvalute.setOnClickListener(this);
		  ablityRate.setOnRatingBarChangeListener(this);
		  attitudeRate.setOnRatingBarChangeListener(this);
	  }

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.rl_back:
			finish();
			break;
		case R.id.bn_evalute_submit:
			submit();
			break;
			default:
				break;
		}
		
	}
	
	/**评价信息提交*/
	private void submit() {
		// An empty message stops submission with a toast, before any login check or request.
		if (StringUtil.isEmpty(etMessage.getText().toString()))
		{
			ToastUtil.showmToast(getApplicationContext(), getString(R.string.content), 500);
		}
		else
		{//评价开始提交到服务器
		    // The user record supplies userId and token for the request; without a stored user
		    // nothing is sent.
		    User user=DataUtil.findCurrentUser(getApplicationContext());
		    if(user==null)
		    {ToastUtil.showmToast(getApplicationContext(), getString(R.string.noLogin), 500);}
		    else	
		    {
				ApiCaller apiCaller=new ApiCaller(new EvaluteHttpListener(getApplicationContext()));
				Map<String, Object> textFields=new HashMap<String, Object>();
				textFields.put("companyId", companyId);
				textFields.put("userId", user.id);
				textFields.put("token", user.token);
				textFields.put("ablityRate", ablityScore);
				textFields.put("attitudeRate", attitudeScore);
				textFields.put("message", etMessage.getText().toString());
				// The attitude score decides pleasedState: 6 or more (three stars or above) sends
				// 2 and anything lower sends 1, so 2.5 stars gives 5 and therefore 1.
				if (attitudeScore>=6)
				{
					textFields.put("pleasedState", 2);
				}
				else
				{
					textFields.put("pleasedState", 1);
				}
	            RequestEntity entity=new RequestEntity("http://www.carhelp-api.example:10000/entranceservice.asmx/AddCompanyComment",HttpMethod.POST,textFields);
	            apiCaller.call(entity);
		    }

		}
		
	}
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		switch(ratingBar.getId())
		{
		case R.id.ablityRate:
			// Half stars become whole numbers: 3.5 stars gives 7 and 0 stars gives 0.
			ablityScore=(int)(ratingBar.getRating()*2);
			break;
		case R.id.attitudeRate:
			attitudeScore=(int)(ratingBar.getRating()*2);
			break;
		}
		
	}

	class EvaluteHttpListener extends DefaultHttpCallback
	{
		/**
		 * Created in onRequestPrepared; both response handlers dismiss it, so they depend on that
		 * method having run first.
		 */
		Dialog dialog=null;
		
		public EvaluteHttpListener(Context context) {
			super(context);
		}
		@Override
		public void onRequestPrepared()
		{
			dialog=ToastUtil.createLoadingDialog(AnswerDeportEvalute.this,AnswerDeportEvalute.this.getResources().getString(R.string.request_data));
			// The dialog cannot be cancelled, so the user cannot back out while the request is in
			// flight.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		public void onResponseSuccess(String result)
		{
			dialog.dismiss();
			// Success closes the evaluation screen, while failure keeps it open so the user can
			// submit again.
			finish();
		}
		
		@Override
		public void onResponseFailed(String result)
		{
				ToastUtil.showmToast(getApplicationContext(), "评价失败", 500);
			dialog.dismiss();
		}
	}

    @Override
          public void onResume() 
          {         
         super.onResume();
         MobclickAgent.onPageStart("SplashScreen");  
         MobclickAgent.onResume(this);    
          }
         @Override
          public void onPause() 
          {         
         super.onPause();
         MobclickAgent.onPageEnd("SplashScreen"); 
         MobclickAgent.onPause(this);   
          } 

}
