/*
 * Runs a purchase request for one book off the UI thread and maps the outcome to callbacks that
 * subclasses supply: success, recharge, sign-in, or a toast with a message. loadingCompleted fires
 * once the task ends, whether it finishes or is cancelled.
 */
package cn.com.galvevio.audiobooks.client;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.galvevio.audiobooks.R;
import cn.com.galvevio.http.SinaHttpResponse;
import cn.com.galvevio.utils.SinaUtils;

public abstract class BuyBookAsyncTask extends AsyncTask<Void, Integer, SinaHttpResponse> {
	protected abstract void prepareLoading();
	protected abstract void buySuccess();
	protected abstract void showRechargeUI();
	protected abstract void showLoginWeiboUI();
	protected abstract void loadingCompleted();
	
	private Context context = null;
	private String book_id = null;
	
	public BuyBookAsyncTask(Context context, String book_id) {
		this.context = context;
		this.book_id = book_id;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		loadingCompleted();
	}

	@Override
	protected void onPostExecute(SinaHttpResponse sinaRes) {
		loadingCompleted();
		// A null response, which comes from a null book_id, only ends loading and shows no
		// message.
		if (sinaRes != null && !isCancelled()) {
			int retCode = sinaRes.getStatusCode();
			if (retCode == SinaHttpResponse.Success) {
				BuyResult result = new BuyResult(sinaRes.getJson());
				int code = result.getStatus().getCode();
				// Codes 0 and 1100 still fall through to the toast below after buySuccess, as does
				// any code not handled here; only 1029 returns early without a toast.
				if (code == 0 || code == 1100) {	//1100:重复购买属于成功
					this.buySuccess();
				} else if (code == 1029) {	//钱不够
					this.showRechargeUI();
					return;
				} 
				SinaUtils.toast(this.context.getApplicationContext(), result.getStatus().getResMsg());
			} else if (retCode == SinaHttpResponse.NoLoginSina) {
				this.showLoginWeiboUI();
			} else if (retCode == SinaHttpResponse.NetError) {
				SinaUtils.toast(context.getApplicationContext(), R.string.net_error);
			} else {
				SinaUtils.toast(context.getApplicationContext(), R.string.pay_failed);
			}
		}
	}

	@Override
	protected SinaHttpResponse doInBackground(Void... params) {
		SinaHttpResponse currSinaRes = null;
		if (book_id == null) {
			return currSinaRes;
		}
		// prepareLoading runs here on the worker thread and is skipped entirely when book_id is
		// null.
		prepareLoading();
		currSinaRes = AudioBooksClient.getInstance().pay(book_id);
		return currSinaRes;
	}
}
