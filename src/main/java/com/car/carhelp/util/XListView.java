/*
 * ListView with a pull-down header for refresh and a footer for loading more, both added at
 * construction. onTouchEvent tracks raw Y deltas. At the top, a downward drag grows the header at
 * 1/1.8 of the finger distance, and release past its natural height calls startRefresh. At the
 * bottom, an upward drag adds to mPullUp, and release beyond 50 calls startLoadMore, as does a
 * footer click. The caller ends loads with stopRefresh, stopLoadMore and setResult, whose footer
 * state gates further loads.
 */
package com.car.carhelp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.car.carhelp_relse.R;

/**
 * 下拉刷新、上拉(或点击底部)加载更多的列表。setResult(n)：n为本页条数，-1没有数据，-2没有更多
 */
public class XListView extends ListView {
	/**
	 * Drag damping: 90 px of finger movement changes the header height by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * Damped upward pull, in pixels, beyond which a release loads more.
	 */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener mListViewListener;

	private View mHeaderContent, mHeaderArrow, mHeaderProgress;
	private TextView mHeaderHint, mHeaderTime;
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	protected XListViewFooter2 mFooterView;
	private int mFooterState = XListViewFooter2.STATE_NORMAL;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	/**
	 * -1 means no baseline Y yet for the current gesture.
	 */
	private float mLastY = -1;
	private float mPullUp;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		View header = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// The natural height is read from the layout params before setHeaderHeight(0) collapses
		// the header; pulling past it arms refresh.
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		setHeaderHeight(0);
		// Header and footer are added as non-selectable items.
		addHeaderView(header, null, false);

		mFooterView = new XListViewFooter2(context);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer stays hidden until setPullLoadEnable(true) moves it to STATE_NORMAL.
		mFooterView.hide();
		addFooterView(mFooterView, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			setFooterState(XListViewFooter2.STATE_NORMAL);
		} else {
			mFooterView.hide();
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	/**
	 * 一页数据加载完：n为条数；-1没有任何数据；-2没有更多数据
	 */
	public void setResult(int n) {
		// Only STATE_NORMAL lets startLoadMore proceed, so -1 or -2 block further loads until a
		// later count or setPullLoadEnable(true).
		if (n == -1) {
			setFooterState(XListViewFooter2.STATE_NO_DATA);
		} else if (n == -2) {
			setFooterState(XListViewFooter2.STATE_FULL);
		} else {
			setFooterState(XListViewFooter2.STATE_NORMAL);
		}
	}

	/**
	 * 条件改变后重新加载：底部显示加载中
	 */
	public void load() {
		// Marks loading without calling onLoadMore; the caller fetches itself, and stopLoadMore
		// later returns the footer to normal.
		mPullLoading = true;
		setFooterState(XListViewFooter2.STATE_LOADING);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderProgress.setVisibility(View.INVISIBLE);
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			// The footer is reset only if it is still loading, so a setResult(-1) or setResult(-2)
			// made before stopLoadMore is kept.
			if (mFooterState == XListViewFooter2.STATE_LOADING) {
				setFooterState(XListViewFooter2.STATE_NORMAL);
			}
		}
	}

	private void setFooterState(int state) {
		mFooterState = state;
		mFooterView.setState(state);
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		// Negative heights, from dragging up on an open header, are clamped to 0.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private void startRefresh() {
		mPullRefreshing = true;
		mHeaderArrow.setVisibility(View.INVISIBLE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		setHeaderHeight(mHeaderHeight);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Prevents double loading when disabled, already loading, or when the footer is in any
		// state other than normal.
		if (!mEnablePullLoad || mPullLoading || mFooterState != XListViewFooter2.STATE_NORMAL) {
			return;
		}
		mPullLoading = true;
		setFooterState(XListViewFooter2.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no down event seen, the first event sets the baseline, so the first delta is zero.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPullUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int headerHeight = mHeaderContent.getLayoutParams().height;
			// The header follows the finger only at the list top, and only when it is already open
			// or the drag goes down; dragging up on an open header shrinks it.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (headerHeight > 0 || deltaY > 0)) {
				setHeaderHeight(headerHeight + (int) (deltaY / OFFSET_RADIO));
				// The hint compares the height before this move with the natural height: with a
				// natural height of 60, a header at 61 shows ready.
				mHeaderHint.setText(headerHeight > mHeaderHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
			} else if (getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				mPullUp -= deltaY / OFFSET_RADIO;
				if (mPullUp > PULL_LOAD_MORE_DELTA && mFooterState == XListViewFooter2.STATE_NORMAL
						&& mEnablePullLoad && !mPullLoading) {
					// Only the footer view shows READY; mFooterState stays NORMAL, so
					// startLoadMore's guard still passes on release.
					mFooterView.setState(XListViewFooter2.STATE_READY);
				}
			}
			break;
		// Up, cancel and any other action end the gesture and reset the baseline.
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing
					&& mHeaderContent.getLayoutParams().height > mHeaderHeight) {
				startRefresh();
			} else if (!mPullRefreshing) {
				// Without a refresh the header snaps closed; during a refresh it keeps the height
				// startRefresh set.
				setHeaderHeight(0);
			}
			if (mPullUp > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			}
			mPullUp = 0;
			break;
		}
		// The superclass still handles every event, so normal scrolling continues during pulls.
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
