/*
 * Shows one worker's answer to a car question as a conversation thread and lets the asker or that
 * worker add follow-up messages with up to three photos. getData posts questionId and answerid to
 * GetQuestionCommunications, and its callback fills the worker header, replaces the message list,
 * picks the bottom input bar with GetBottom, then chains HasWorkerComment to decide whether the
 * rate-worker button shows. Photos go through the camera or album, then a square crop, then a
 * multipart upload whose progress arrives through the handler. Each upload fills two parallel
 * lists of server urls and local paths, and AaddCommunications sends the urls with the text before
 * resetting both lists and fetching again.
 */
package com.car.carhelp.ui.askanswer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.android.volley.toolbox.ImageLoader;
import com.car.carhelp.bean.AskQuestionChildren;
import com.car.carhelp.bean.AskQuestionCommunications;
import com.car.carhelp.bean.EvaluteCount;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.Constant;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.MultipartFormEntity;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.CircleImageView;
import com.car.carhelp.image.util.ClipPictureActivity;
import com.car.carhelp.image.util.ImageUtil;
import com.car.carhelp.image.util.RequestQueueSingleton;
import com.car.carhelp.imgswitch.MyGridAdapter;
import com.car.carhelp.imgswitch.NoScrollGridView;
import com.car.carhelp.util.DensityUtil;
import com.car.carhelp.util.FileUtils;
import com.car.carhelp.util.JsonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.MyDialog;
import com.car.carhelp.util.PictureUtil;
import com.car.carhelp.util.RoundProgressBar;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp.util.Utils;
import com.car.carhelp.util.ValidateEditText;
import com.car.carhelp.util.XListView;
import com.car.carhelp_relse.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own click listener and as the XListView pull listener, so onClick and
 * onRefresh/onLoadMore route every user action back into the fetch and upload methods below.
 */
public class AskWorkerAnswerActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {
	private XListView lv_worker_answer_info;
	private WorkerAnswerAdapter mAdapter;
	private RelativeLayout rl_return;
	private TextView viewLine;
	private TextView tv_top_name;
	private Button btn_worker_comment;

	/**
	 * Question and answer ids come from the launching intent and default to 0 when absent; both
	 * are sent with every thread fetch, and answerid is also sent with comment and reply requests.
	 */
	int questionId;
	int answerid;
	private TextView tvWorkerName;
	private TextView tvWorkerdepartment;
	private TextView tvWorkerAddress;
	private TextView tvWorkercertification;
	private AskQuestionCommunications mCommunications;
	private TextView tvWorkerLevel;
	/**
	 * Avatar in the header; its image is loaded from the worker's faceimgurl, or falls back to the
	 * workers drawable.
	 */
	CircleImageView ask_worker_answer_img;
	private EvaluteCount mEvaluteCount;
	/**
	 * Round progress bar shown during a photo upload; the handler moves it and the upload
	 * callbacks hide it again.
	 */
	RoundProgressBar rpb;

	// 增加里面布局
	private EditText et_answer;
	private CircleImageView asker_img;
	private Button btn_answer;
	private RelativeLayout rl_answer;
	private Button btn_append;
	Bitmap bitmap;
	// 0什么也不出现1 可以点击出现大图 2 隐藏大图
	int imageState = 0;

	LinearLayout pic_bottom;
	ImageView img_del;
	// 触发方
	int contentType;
	GridView gridView;
	// uid
	int userid;

	/**
	 * Parsed from the HasWorkerComment response; 0 means the asker has not yet rated this answer.
	 */
	int commentcount;
	static final int TAKEPHOTO_REQUEST = 2;
	// 定义成员变量
	String imagePath;
	/**
	 * Path of the cropped image returned by ClipPictureActivity; addUploadUserImage builds the
	 * file to upload from it.
	 */
	String cliPathStr;
	/**
	 * Thread entries shown by WorkerAnswerAdapter; replaced as a whole on each successful fetch
	 * rather than appended to.
	 */
	List<AskQuestionChildren> list = new ArrayList<AskQuestionChildren>();
	/**
	 * 1 until the first fetch starts, then 2, so the loading dialog is shown only once although
	 * both onCreate and onResume fetch.
	 */
	int first = 1;
	// 定义底部图片
	ImageView iv_bottom_view;
	ImageView iv_bottom_change;
	BottomImageAdapt bottomImageAdapt;
	// 图片上传
	/**
	 * 存放的是已经上传的最终服务器URL
	 */
	List<String> urls = new ArrayList<String>();
	/**
	 * 存放的是本地缓存的图片位置
	 */
	List<String> localPathUrlsList = new ArrayList<String>();
	/**
	 * File of the upload in progress; AddCarPhotoCallback reads its path on success, so it must
	 * not change between call and response.
	 */
	File file;
	String url;
	User user;
	
	/**
	 * Caches one inflated row view per list position instead of relying on convertView, so a row
	 * keeps its own view and holder across scrolls.
	 */
	private HashMap<Integer, View> viewMap = new HashMap<Integer, View>();
	/**
	 * Receives upload progress from the multipart entity as msg.what and copies it straight into
	 * the round progress bar.
	 */
	Handler handler = new Handler() {  

        public void handleMessage(Message msg) {  
            LogFactory.createLog().i(msg.what);  
            if (rpb != null) {
            	rpb.setProgress(msg.what); 
            }  
              
        }  
    };

	/**
	 * Handles the result of a photo upload started by addUploadUserImage.
	 */
	class AddCarPhotoCallback extends DefaultHttpCallback {

		public AddCarPhotoCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			

		}

		@Override
		public void onResponseFailed(String result) {
			// On failure nothing is added to either list, so the thumbnail strip stays as it was
			// and the user can simply retry.
			ToastUtil.showmToast(getApplicationContext(), "上传失败,请重试", Toast.LENGTH_LONG);
			if (rpb != null) {
				rpb.setVisibility(View.GONE);
			}
		}

		@Override
		public void onResponseSuccess(String result) {
			if (rpb != null) {
				rpb.setVisibility(View.GONE);
			}
			// The server url and the local path are added together so index i of urls and of
			// localPathUrlsList always refer to the same photo; the delete button in
			// BottomImageAdapt removes by that shared index.
			url = JsonUtil.getJsonValueByKey(result, "url");
			urls.add(url);// 网络图片
			localPathUrlsList.add(file.getPath());// 本地图片
			imageHandler();
			// State 1 means a photo exists and the strip is open; setWeight then widens the grid
			// for the new count.
			imageState = 1;
			setWeight();
			bottomImageAdapt.notifyDataSetChanged();
			pic_bottom.setVisibility(View.VISIBLE);

		}

	}
	
	
	/**
	 * Binds thread entries to rows, choosing avatar, label and attached image grid by each entry's
	 * contenttype.
	 */
	private class WorkerAnswerAdapter extends BaseAdapter {

		public WorkerAnswerAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view =convertView;
			ViewHolder vh;
			// 缓存过多时移除可见范围以外的条目
			if(viewMap.size()>20){
				synchronized (viewMap) {
					for(int i=1;i<lv_worker_answer_info.getFirstVisiblePosition()-3;i++){
						viewMap.remove(i);
					}
					for(int i=lv_worker_answer_info.getLastVisiblePosition()+3;i<getCount();i++){
						viewMap.remove(i);
					}
				}
			}
			// A miss inflates a new row and stores it under this position; a hit reuses that exact
			// view and its holder, so row contents are always rebound below.
			if (!viewMap.containsKey(position) || viewMap.get(position) == null) {
				view= LayoutInflater.from(AskWorkerAnswerActivity.this).inflate(
						R.layout.view_worker_answer_item, null);
				vh = new ViewHolder();
				vh.item_image = (CircleImageView)view.findViewById(R.id.item_image);
				vh.item_content = (TextView)view.findViewById(R.id.item_content);
				vh.lable = (TextView)view.findViewById(R.id.lable);
				vh.createtime = (TextView)view.findViewById(R.id.createtime);
				vh.itemGridView =(NoScrollGridView)view.findViewById(R.id.gridView);
				viewMap.put(position, view);
				view.setTag(vh);
			}else {
				view = viewMap.get(position);
				vh= (ViewHolder) view.getTag();
			}

			final AskQuestionChildren aqc = list.get(position);
			if(aqc!=null) {
				// contenttype 1 is the asker and falls back to the user drawable; 2 is the worker
				// and falls back to the workers drawable. Volley's ImageLoader fetches faces at
				// most 100 by 100 pixels.
				if(StringUtil.parseInt(aqc.contenttype)==1) {
					if(!StringUtil.isEmpty(aqc.faceimgurl))
					{
						RequestQueueSingleton instance = RequestQueueSingleton.getInstance(getApplicationContext());
						ImageLoader imageLoader = instance.getImageLoader();
						imageLoader.get(aqc.faceimgurl, ImageLoader.getImageListener(vh.item_image, R.drawable.user, R.drawable.user), 100, 100);
					}else {
						Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.user);
						vh.item_image.setImageBitmap(bm);
					}
				}else if(StringUtil.parseInt(aqc.contenttype)==2){
					if(!StringUtil.isEmpty(aqc.faceimgurl))
					{
						RequestQueueSingleton instance = RequestQueueSingleton.getInstance(getApplicationContext());
						ImageLoader imageLoader = instance.getImageLoader();
						imageLoader.get(aqc.faceimgurl, ImageLoader.getImageListener(vh.item_image, R.drawable.workers, R.drawable.workers), 100, 100);
					}else {
						Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.workers);
						vh.item_image.setImageBitmap(bm);
					}
				}
				
				if (!StringUtil.isEmpty(aqc.imgurl)) {
					// Attached image urls are stored as one string separated by ";", the same
					// separator used when sending new messages; tapping a cell opens the image
					// browser at that index.
					final String[] Array = aqc.imgurl.split(";");
					vh.itemGridView.setVisibility(View.VISIBLE);
					vh.itemGridView.setAdapter(new MyGridAdapter(Array, AskWorkerAnswerActivity.this));
					vh.itemGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							imageBrower(position, Array);
						}
					});
					
				}
						
				if(StringUtil.parseInt(aqc.contenttype)==1){
					vh.lable.setText("问:");	
					vh.item_content.setText(aqc.content);}
				if(StringUtil.parseInt(aqc.contenttype)==2){
					vh.lable.setText("答:");	
					vh.item_content.setText(aqc.content);}
				// Shows the creation time as the gap from now, as computed by
				// StringUtil.dateBetween.
				vh.createtime.setText(StringUtil.dateBetween(aqc.createtime));
				
				
			}
			return view;
		}
		private class ViewHolder{
			CircleImageView item_image;
			TextView item_content;
			TextView lable;
			TextView createtime;
			NoScrollGridView itemGridView;
		}

	}
	/**
	 * Feeds the bottom strip of local thumbnails for photos already uploaded and not yet sent; its
	 * count is the size of localPathUrlsList.
	 */
	public class BottomImageAdapt extends BaseAdapter {

		@Override
		public int getCount() {
			return localPathUrlsList.size();
		}

		@Override
		public Object getItem(int position) {
			return localPathUrlsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.view_upload_image_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ivBottomView = (ImageView) convertView.findViewById(R.id.iv_bottom_view);
				viewHolder.imgDel = (ImageView) convertView.findViewById(R.id.img_del);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Decodes a downsized bitmap from the local file each time the cell is bound, using
			// 100 as the size argument to PictureUtil.getSmallBitmap.
			Bitmap bm = PictureUtil.getSmallBitmap(localPathUrlsList.get(position), 100);
			viewHolder.ivBottomView.setImageBitmap(bm);

			viewHolder.imgDel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the same index from both lists to keep them aligned. If photos
					// remain and the first was removed, the preview switches to the new first
					// photo; if none remain, imageState returns to 0 and the strip hides, so the
					// next preview tap opens the picker again.
					localPathUrlsList.remove(position);
					urls.remove(position);
					if (localPathUrlsList.size() > 0) {
						if (position == 0) {
							Bitmap bm = PictureUtil.getSmallBitmap(localPathUrlsList.get(0), 100);
							asker_img.setImageBitmap(bm);
						}
						setWeight();
						bottomImageAdapt.notifyDataSetChanged();
					} else {
						imageState = 0;
						asker_img.setImageBitmap(null);
						pic_bottom.setVisibility(View.GONE);
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			ImageView ivBottomView;
			ImageView imgDel;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_worker_answer);
		Intent intent=getIntent();
		if(intent!=null)
		{
			// Missing extras become 0; the current user is looked up locally and stays null when
			// nobody is logged in, which hides all posting controls.
			this.questionId=intent.getIntExtra("questionid", 0);
			this.answerid=intent.getIntExtra("answerid", 0);
			this.userid = intent.getIntExtra("useid", 0);
			this.user = DataUtil.findCurrentUser(getApplicationContext());
		}
		init();
	}

	private void init() {
		rpb = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
		rpb.setProgress(0);
		RelativeLayout rl_back = (RelativeLayout) this.findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		lv_worker_answer_info = (XListView) this.findViewById(R.id.lv_worker_answer_info);
		tv_top_name =(TextView)this.findViewById(R.id.tv_top_name);
		View view=getLayoutInflater().inflate(R.layout.ask_worker_answer_head, null);
		// The header is added with isSelectable false, so tapping it does not fire the list's item
		// click listener.
		lv_worker_answer_info.addHeaderView(view, null, false);
		tvWorkerName = (TextView) findViewById(R.id.ask_worker_answer_name);
		tvWorkerName.setOnClickListener(this);
		tvWorkerLevel = (TextView) findViewById(R.id.ask_worker_answer_levl);
		tvWorkerAddress = (TextView) findViewById(R.id.ask_worker_answer_address);
		tvWorkercertification = (TextView) findViewById(R.id.ask_worker_answer_position);
		tvWorkerdepartment = (TextView) findViewById(R.id.ask_worker_answer_department);
		ask_worker_answer_img = (CircleImageView)findViewById(R.id.ask_worker_answer_img);
		ask_worker_answer_img.setOnClickListener(this);
		btn_worker_comment = (Button)findViewById(R.id.btn_worker_comment);
		btn_worker_comment.setOnClickListener(this);
		viewLine = (TextView)findViewById(R.id.view_line);
		//增加底边变量
		rl_answer = (RelativeLayout)findViewById(R.id.rl_worker_answer);
		rl_return = (RelativeLayout)findViewById(R.id.rl_worker_return);
		rl_answer.setOnClickListener(this);
		rl_return.setOnClickListener(this);
		
		// Starts the first fetch before the input-bar views are looked up; the callback needs
		// those views, and they are ready by then because the response arrives later.
		getData();
		
		
		et_answer = (EditText)findViewById(R.id.et_answer);
		asker_img = (CircleImageView)findViewById(R.id.asker_img);
		asker_img.setOnClickListener(this);
		btn_answer = (Button)findViewById(R.id.btn_answer);
		btn_answer.setOnClickListener(this);
		btn_append = (Button)findViewById(R.id.btn_appends);
		btn_append.setOnClickListener(this);
		pic_bottom = (LinearLayout)findViewById(R.id.pic_bottom);
		gridView = (GridView) findViewById(R.id.gv_image_list);
		bottomImageAdapt = new BottomImageAdapt();
		gridView.setAdapter(bottomImageAdapt);
		iv_bottom_change = (ImageView) findViewById(R.id.iv_bottom_change);
		iv_bottom_change.setOnClickListener(this);
		if(mAdapter==null)
		{
			mAdapter = new WorkerAnswerAdapter();
			lv_worker_answer_info.setAdapter(mAdapter);
			// Pull-up loading is disabled; only pull-down refresh triggers a reload.
			lv_worker_answer_info.setPullLoadEnable(false);
			lv_worker_answer_info.setXListViewListener(this);
			lv_worker_answer_info.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Only a tap on list position 2 opens the question detail screen, passing the
					// question id as a string.
					if(position==2)
					{
						Intent intent= new Intent(AskWorkerAnswerActivity.this,AskInfoActivity.class);
						intent.putExtra("id", questionId+"");
						startActivity(intent);
					}
					
				}
			});
		}
		
		
	}
	
	/**
	 * Sizes the thumbnail grid to exactly one 80dp column per photo and hides the add-photo button
	 * once three photos exist; e.g. two photos give a 160dp wide grid with two columns and a
	 * visible add button.
	 */
	public void setWeight() {
		if (localPathUrlsList.size() == 3) {
			iv_bottom_change.setVisibility(View.GONE);
		} if (localPathUrlsList.size() < 3) {
			iv_bottom_change.setVisibility(View.VISIBLE);
		} 
		int width = DensityUtil.dip2px(getApplicationContext(), 80);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(localPathUrlsList.size() * width, LinearLayout.LayoutParams.MATCH_PARENT);
		gridView.setNumColumns(localPathUrlsList.size());
		gridView.setLayoutParams(params);
	}
	
	
	/**
	 * Requests the whole thread for this question and answer; WorkerAnswerInfoHttpCallback handles
	 * the response.
	 */
	private void getData()
	{
		ApiCaller apiCaller= new ApiCaller(new WorkerAnswerInfoHttpCallback(this));
		Map<String, Object> valuePairs = new HashMap<String, Object>();
		valuePairs.put("questionId", questionId);
		valuePairs.put("answerid", answerid);
		RequestEntity req = new RequestEntity("http://api.carservice.example:10000/entranceservice.asmx/GetQuestionCommunications", HttpMethod.POST,valuePairs);
		apiCaller.call(req);
	}
	/**
	 * Fills the header and list from the thread response and then starts the follow-up calls that
	 * depend on it.
	 */
	public class WorkerAnswerInfoHttpCallback extends DefaultHttpCallback
	{
		Dialog dialog=null;
		public WorkerAnswerInfoHttpCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			// A dialog is created on every request but shown only on the first, so later dismiss
			// calls act on a dialog that was never shown.
			dialog = ToastUtil.createLoadingDialog(AskWorkerAnswerActivity.this, getResources().getString(R.string.request_loading));
			if(first==1)
			{
				dialog.show();
				first=2;
			}
			
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
			ToastUtil.showToast(AskWorkerAnswerActivity.this, "加载失败");
		}
		
		

		@Override
		public void onResponseSuccess(String result) {
			// mCommunications stays set after this point; the name and avatar clicks check it for
			// null because they can fire before the first response.
			mCommunications = JsonUtil.toObject(result, AskQuestionCommunications.class);
			
			if(!StringUtil.isEmpty(mCommunications.faceimgurl))
			{
				RequestQueueSingleton instance = RequestQueueSingleton.getInstance(getApplicationContext());
				ImageLoader imageLoader = instance.getImageLoader();
				imageLoader.get(mCommunications.faceimgurl, ImageLoader.getImageListener(ask_worker_answer_img, R.drawable.workers, R.drawable.workers), 100, 100);
			}else {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.workers);
				ask_worker_answer_img.setImageBitmap(bm);
			}
			
			tv_top_name.setText(mCommunications.name+"的回答");
			viewLine.setVisibility(View.VISIBLE);
			tvWorkerName.setText(mCommunications.name);
			tvWorkerLevel.setText(mCommunications.gradename);
			tvWorkercertification.setText(mCommunications.certification);
			
			String companyaddress = mCommunications.companyaddress;
			// Address and company name rows are hidden when empty rather than shown blank.
			if (StringUtil.isEmpty(companyaddress)) {
				tvWorkerAddress.setVisibility(View.GONE);
			} else {
				tvWorkerAddress.setVisibility(View.VISIBLE);
				tvWorkerAddress.setText(mCommunications.companyaddress);
			}
			
			String companyname= mCommunications.companyname;
			if(StringUtil.isEmpty(companyname))
			{
				tvWorkerdepartment.setVisibility(View.GONE);
			}else {
				tvWorkerdepartment.setVisibility(View.VISIBLE);
				tvWorkerdepartment.setText(companyname);
			}
			
			// Children arrive as a nested JSON value inside the response and are parsed into a new
			// list object before the adapter is notified.
			list = JsonUtil.toObjectList(mCommunications.children, AskQuestionChildren.class);
			mAdapter.notifyDataSetChanged();
			// GetBottom runs only after mCommunications is set because it compares the user with
			// the worker's id.
			GetBottom();
			dialog.dismiss();
			
			HasWorkerComment();
			
		}	
	}
	
	/**
	 * Asks whether the logged-in user has already rated this answer; skipped when nobody is logged
	 * in.
	 */
	private void HasWorkerComment()
	{
		if(user!=null)
		{
			ApiCaller apiCaller= new ApiCaller(new HasWorkerCommentCallback(getApplicationContext()));
			Map<String, Object> valuePairs = new HashMap<String, Object>();
			valuePairs.put("token", user.token);
			valuePairs.put("userId", user.id);
			valuePairs.put("answerId", answerid);
			RequestEntity req = new RequestEntity("http://api.carservice.example:10000/entranceservice.asmx/HasWorkerComment", HttpMethod.POST,valuePairs);
			apiCaller.call(req);
		}
	}
	public class HasWorkerCommentCallback extends DefaultHttpCallback
	{
		public HasWorkerCommentCallback(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) 
		{
			mEvaluteCount = JsonUtil.toObject(result, EvaluteCount.class);
			String commentcounts = mEvaluteCount.commentcount;
			// The rate button is shown only to the asker and only when the returned count is 0; an
			// empty count leaves the button's visibility unchanged.
			if(user!=null&&StringUtil.isSame(user.id,userid+""))
			{
				if(!StringUtil.isEmpty(commentcounts))
				{
					commentcount = StringUtil.parseInt(commentcounts);
					if(commentcount==0){
					btn_worker_comment.setVisibility(View.VISIBLE);
					}else{
					btn_worker_comment.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	// 上传用图片的url
	private void addUploadUserImage() {
		// Uploads the cropped file as multipart form data with the user's id, token, type 3 and
		// the file name, and attaches the handler so progress can reach the bar.
		file = new File(cliPathStr);
		if (file != null && user != null) {
			
			if (file != null) {
				ApiCaller apiCaller = new ApiCaller(new AddCarPhotoCallback(getApplicationContext()));
				Map<String, Object> textFields = new HashMap<String, Object>();
				textFields.put("userId", user.id);
				textFields.put("token", user.token);
				textFields.put("type", 3);
				textFields.put("fileName", file.getName());
				MultipartFormEntity multipartFormEntity = new MultipartFormEntity("http://api.carservice.example:10000/UploadUserImage.ashx");
				multipartFormEntity.setTextFields(textFields);
				multipartFormEntity.setFileField(file);
				multipartFormEntity.setFileFieldName(file.getName());
				multipartFormEntity.setHandler(handler);
				// The progress bar is made visible before the call; both upload callbacks hide it
				// again.
				rpb.setVisibility(View.VISIBLE);	
				apiCaller.call(multipartFormEntity);

			}
		}
	}

	// 点击查看图片
	private void imageBrower(int position, String[] urls2) {
		Intent intent = new Intent(AskWorkerAnswerActivity.this, ShowImageSwitchActivity.class);
		// 传入服务器返回的已上传图片的地址

		intent.putExtra("image_urls", urls2);
		// 传入所点击图片的位置
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
	/**
	 * Offers camera or album; choosing the camera starts takePhoto, choosing the album hands off
	 * to ImageUtil.choosePhoto.
	 */
	private void openPopWindow() {
		MyDialog.ShowDialog(this, "请选择", new String[] { "拍照", "相册" }, new MyDialog.DialogItemClickListener() {
			@Override
			public void confirm(String result) {
				if (result == "拍照") {
					takePhoto();
				} else if (result == "相册") {
					ImageUtil.choosePhoto(AskWorkerAnswerActivity.this);
				}
			}
		});
	}


	/**
	 * Creates an empty file named img_ plus the current milliseconds with .jpg under a "demo"
	 * folder on external storage and asks the camera to write there. The path is kept in imagePath
	 * because onActivityResult needs it to find the photo.
	 */
	protected void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String fileName = "img_" + System.currentTimeMillis() + ".jpg";
		// 保存到的路径地址
		File dir = new File(Environment.getExternalStorageDirectory(), "demo");
		if (!dir.exists())
			dir.mkdirs();
		try {

			// 拍照以后，图片的保存路径
			File file = new File(dir, fileName);
			if (!file.exists())
				file.createNewFile();

			Uri output = Uri.fromFile(file);
			// 要保存的图片地址
			imagePath = file.getAbsolutePath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
			// 方向
			intent.putExtra("orientation", 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The camera starts even if creating the file threw; imagePath then keeps its previous
		// value.
		startActivityForResult(intent, TAKEPHOTO_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			
			switch (requestCode) {
			// Album result: the content uri is turned into a file path and sent to the crop screen
			// with ratio 1.0 for a square crop, reporting back under request code 7.
			case Constant.REQUEST_CODE_LOCAL: // 相册
				if (data != null) {
					Uri selectedImage = data.getData();
					if (!StringUtil.isEmpty(selectedImage)) {
						String localPath = ImageUtil.uriConverToPath(getApplicationContext(), selectedImage);
						if (!StringUtil.isEmpty(localPath)) {
							Intent intent = new Intent(AskWorkerAnswerActivity.this, ClipPictureActivity.class);
							intent.putExtra("path", localPath);
							intent.putExtra("clipRatio", 1.0);
							this.startActivityForResult(intent, 7);
						}
					}
				}
				break;

			// Camera result: the photo is already at imagePath, so the camera intent returns no
			// data to read.
			case TAKEPHOTO_REQUEST: // 拍照
				if (!StringUtil.isEmpty(imagePath)) {// 对队列中的头像路径进行操作
					Intent intent = new Intent(AskWorkerAnswerActivity.this, ClipPictureActivity.class);
					intent.putExtra("path", imagePath);
					intent.putExtra("clipRatio", 1.0);
					this.startActivityForResult(intent, 7);
				}
				break;

			// Crop result: the original at imagePath is deleted when set, only the cropped copy is
			// kept, and it is uploaded at once.
			case 7: // 剪切
				if (data != null) {
					cliPathStr = data.getStringExtra("path");
					if (!StringUtil.isEmpty(cliPathStr)) {
						if (!StringUtil.isEmpty(imagePath)) {
							FileUtils.deleteFile2(imagePath);

						}
						if (!StringUtil.isEmpty(cliPathStr)) {
							bitmap = BitmapFactory.decodeFile(cliPathStr);
							addUploadUserImage();
						}

					}
				}
			default:
				break;
			}
		}

	}

	/**
	 * Resolves a content uri to a file path through the MediaStore DATA column, returning an empty
	 * string when the query yields no row.
	 */
	private String UriToPath(Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA};
		ContentResolver cr = this.getContentResolver();
		Cursor cursor = cr.query(uri, projection, null, null, null);
		String path= "";
		if(cursor.moveToFirst()){
		path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}
		cursor.close();
		return path;
	}
	// 第二次处理图片完成
		private void imageHandler() {
			Bitmap bm = PictureUtil.getSmallBitmap(localPathUrlsList.get(0), 100);
			asker_img.setImageBitmap(bm);
		}
		//按钮事件
	@Override
	public void onClick(View v) 
	{
		
		switch (v.getId()) 
		{
		case R.id.rl_back:
			
			// Hides the soft keyboard before finishing so it does not stay open over the previous
			// screen.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_answer.getWindowToken(), 0);
			this.finish();
			break;
		case R.id.rl_worker_return:
			finish();
			break;
		// Avatar and name both open the worker profile with the question id, worker id and asker
		// id.
		case R.id.ask_worker_answer_img:
			if (mCommunications == null) break;
			Intent intent3= new Intent(AskWorkerAnswerActivity.this,AskWorkerInfosActivity.class);
			int workerids =StringUtil.parseInt(mCommunications.id);
			intent3.putExtra("questionId", questionId);
			intent3.putExtra("workerid", workerids);
			intent3.putExtra("useid", userid);
			startActivity(intent3);
			
			break;
		case R.id.ask_worker_answer_name:
			if (mCommunications == null) break;
			Intent intent2= new Intent(AskWorkerAnswerActivity.this,AskWorkerInfosActivity.class);
			int workerid =StringUtil.parseInt(mCommunications.id);
			intent2.putExtra("questionId", questionId);
			intent2.putExtra("workerid", workerid);
			intent2.putExtra("useid", userid);
			startActivity(intent2);
			
			break;
		case R.id.btn_worker_comment:
			// Needs no null check on mCommunications because this button only becomes visible
			// after a successful fetch has set it.
			Intent intent= new Intent(AskWorkerAnswerActivity.this,AskCommentActivity.class);
			intent.putExtra("workerId", mCommunications.id);
			intent.putExtra("answerId", answerid+"");
			startActivity(intent);
			break;
		case R.id.iv_bottom_change:

			openPopWindow();
			HideKeyBoard(et_answer);
			break;
		case R.id.asker_img:
			// Preview tap cycles by imageState: 0 opens the photo picker, 1 shows the thumbnail
			// strip and moves to 2, 2 hides it and moves back to 1.
			if (imageState == 0) {
				openPopWindow();
			} else if (imageState == 1) {
				pic_bottom.setVisibility(View.VISIBLE);
				imageState = 2;
			} else if (imageState == 2) {
				pic_bottom.setVisibility(View.GONE);
				imageState = 1;
			}
			HideKeyBoard(et_answer);
			break;
		case R.id.btn_answer:
			// Both send buttons post the same message; GetBottom decides which one is visible, and
			// contentType tells the server who is writing.
			if (ValidateEditText.validate(et_answer, this))
			{
				AaddCommunications();
				HideKeyBoard(et_answer);
			}
			break;
		case R.id.btn_appends:
			if (ValidateEditText.validate(et_answer, this))
			{
				AaddCommunications();
				HideKeyBoard(et_answer);
			}
			break;
		}
	}
	
	private void HideKeyBoard(EditText editText)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	/**
	 * Shows a loading dialog while a reply is posted and, on success, clears all pending input and
	 * reloads the thread.
	 */
	public class AaddCommunicationsCallback extends DefaultHttpCallback
	{
		Dialog dialog=null;
		public AaddCommunicationsCallback(Context context) {
			super(context);
		}

		@Override
		public void onRequestPrepared() {
			dialog = ToastUtil.createLoadingDialog(AskWorkerAnswerActivity.this, getResources().getString(R.string.request_data));
			dialog.show();
		}

		@Override
		public void onResponseFailed(String result) {
			dialog.dismiss();
		}

		@Override
		public void onResponseSuccess(String result) 
		{
			// Clearing both photo lists, the preview and the text, and resetting imageState to 0,
			// returns the input bar to the state before any photo was picked.
			url ="";
			localPathUrlsList.clear();
			urls.clear();
			asker_img.setImageBitmap(null);
			pic_bottom.setVisibility(View.GONE);
			et_answer.setText("");
			imageState = 0;
			getData();
			dialog.dismiss();
		}	
	}
	
	/**
	 * Sends the typed text and the uploaded server urls; the local paths are never sent. Does
	 * nothing when nobody is logged in.
	 */
	private void AaddCommunications()
	{
		if(user!=null)
		{
			ApiCaller apiCaller= new ApiCaller(new AaddCommunicationsCallback(getApplicationContext()));
			Map<String, Object> valuePairs = new HashMap<String, Object>();
			valuePairs.put("userId", user.id);
			valuePairs.put("token", user.token);
			valuePairs.put("answerId", answerid);
			valuePairs.put("contentType", contentType);
			valuePairs.put("message", et_answer.getText().toString());
			valuePairs.put("imgUrl", StringUtil.converToUrls(urls, ";"));
			RequestEntity req = new RequestEntity("http://api.carservice.example:10000/entranceservice.asmx/AddQuestionCommunication", HttpMethod.POST,valuePairs);
			apiCaller.call(req);
		}
	}
	
	/**
	 * Chooses the bottom bar: a logged-out user or a third party sees only the return bar. The
	 * asker gets the append button with contentType 1, and the answering worker gets the answer
	 * bar with contentType 2; the asker test runs first, so a user matching both counts as the
	 * asker.
	 */
	private void GetBottom()
	{		
		if(user==null)
		{
			rl_return.setVisibility(View.VISIBLE);
			rl_answer.setVisibility(View.GONE);
		}else if(StringUtil.isSame(user.id, userid+""))
		{
			btn_append.setVisibility(View.VISIBLE);
			btn_answer.setVisibility(View.GONE);
			rl_answer.setVisibility(View.VISIBLE);
			contentType=1;
		}else if(StringUtil.isSame(user.id, mCommunications.id))
		{
			contentType=2;
			rl_answer.setVisibility(View.VISIBLE);
		}else {
			rl_return.setVisibility(View.VISIBLE);
			rl_answer.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Stops both the refresh and load-more indicators and stamps the refresh time; called right
	 * after a fetch is started, not when it finishes.
	 */
	private void onLoad() {
		lv_worker_answer_info.stopRefresh();
		lv_worker_answer_info.stopLoadMore();
		String time = Utils.getCurrentTime();
		lv_worker_answer_info.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// Waits two seconds before refetching, so the pull gesture's indicator stays visible for
		// that time.
		lv_worker_answer_info.postDelayed(new Runnable() {
			@Override
			public void run() {
				getData();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		lv_worker_answer_info.postDelayed(new Runnable() {
			@Override
			public void run() {
				getData();
				onLoad();
			}
		}, 2000);
	}
	@Override
		public  void onResume() {
			super.onResume();
			// Fetches again on every resume so replies or ratings made on other screens show up;
			// this is why the first flag limits the loading dialog.
			getData();
			MobclickAgent.onPageStart("SplashScreen"); // 统计页面
			MobclickAgent.onResume(this); // 统计时长
		}

		@Override
		public  void onPause() {
			super.onPause();
			// The page end is recorded before the session pause, matching the start and resume
			// pair in onResume.
			MobclickAgent.onPageEnd("SplashScreen"); // 保证 onPageEnd 在onPause 之前调用
			MobclickAgent.onPause(this);
		}
	
}
