/*
 * Singleton entry point for file work: uploading single files or batches, downloading, requesting
 * and generating thumbnails, signing URLs, fetching access URLs and deleting files. Most
 * operations follow one path: validate input, call checkConnection, then on success take a request
 * from fileManager, set it to thing.START, write its bo() buffer to the inherited mSocket and
 * register an i.This handler, while failures go to the caller's listener through postError.
 * Records kept through t.This decide whether an upload or download can be skipped, and spUtil
 * supplies the stored size limit, scale models and clock difference. getInstance must run before
 * any operation, because start fills appContext, spUtil and fileManager.
 */
package com.bmob;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.bmob.v3.datatype.BmobFile;

import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.DeleteFileListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.GetAccessUrlListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadBatchListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.BmobLog;

import e.this_;

import f.Tempest;
import f.be;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import m.is;
import m.t_2;

import o.thing;

import org.json.JSONObject;

import q.acknowledge;
import q.darkness;

import s.This;

/**
 * 文件类
 * 
 */
@TargetApi(9)
public class BmobProFile extends This {

	/**
	 * Created lazily in getInstance; volatile so the double-checked null test sees a fully
	 * assigned reference across threads.
	 */
	private static volatile BmobProFile instance;
	/**
	 * Monitor that serializes the one-time creation in getInstance.
	 */
	private static Object lock = new Object();
	/**
	 * Set only by start; every operation that builds a request dereferences it.
	 */
	o.This fileManager;
	Context appContext;
	public this_ spUtil;

	/**
	 * 获取单例
	 * 
	 * @param context
	 * @return
	 */
	public static BmobProFile getInstance(Context context) {
		// start runs only on this path, so once instance is set, later calls skip it and keep the
		// context given first.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new BmobProFile();
				}
				instance.start(context);
			}
		}
		return instance;
	}

	/**
	 * Replaces spUtil and fileManager on each call, so operations already holding callbacks read
	 * the new ones.
	 */
	public void start(Context context) {
		this.appContext = context;
		this.spUtil = new this_(context);
		this.fileManager = o.This.p(context);
	}

	/**
	 * 上传文件
	 * 
	 * @param filePath
	 */
	public BTPFileResponse upload(final String filePath,
			final UploadListener uploadListener) {
		// This response object is returned in every branch, and callbacks below may still set its
		// status code on it.
		final BTPFileResponse response = be.z(filePath);
		if (!response.isExists()) {
			String desc = filePath + darkness.Code(darkness.SDK_ERROR_FILE_NOT_EXIST);
			postError(uploadListener, darkness.SDK_ERROR_FILE_NOT_EXIST.getValue(), desc);// 文件不存在,直接返回不再执行上传
		} else {
			File file = new File(filePath);
			// A file counts as already uploaded only when a record exists for the path and the
			// recorded size equals the current length; e.g. a record of 2048 bytes against a file
			// now 4096 bytes long forces a new upload.
			boolean isExistKey = t.This.r(this.appContext).U(filePath);
			long existFileSize = t.This.r(this.appContext).aa(filePath);
			long newFileSize = file.length();
			// 第一：未重复上传，新文件
			// 第二：同时满足文件名和文件大小相同认为是同一个文件，不用重复上传
			if (!isExistKey||(existFileSize!=newFileSize)) {
				checkConnection(appContext, true, new CommonListener() {

					@Override
					public void onSuccess() {
						File file = new File(filePath);
						// 上传文件在这里做了最大限制，防止不合法上传
						String userFileLimit = spUtil.getValue("userFileLimit", "");
						// With no stored limit the bound stays 0, so only a zero-length file
						// passes the check below; a stored "1048576" allows files up to that many
						// bytes.
						long fileSizeLimit = 0l;
						if (!TextUtils.isEmpty(userFileLimit)) {
							fileSizeLimit = Long.parseLong(userFileLimit);
						}
						BmobLog.i("上传文件的最大限制：" + fileSizeLimit + ",当前大小：" + file.length());
						if (file.length() > fileSizeLimit) {
							String desc = filePath + darkness.Code(darkness.SDK_ERROR_FILE_SIZE_LIMIT);
							response.setStatusCode(darkness.SDK_ERROR_FILE_SIZE_LIMIT.getValue());
							postError(uploadListener, darkness.SDK_ERROR_FILE_SIZE_LIMIT.getValue(), desc);// 期望文件小于文件限制大小，但是当前却超出了
						} else {
							// 并立即启动上传任务
							o.this_ request = fileManager.I(filePath, file.length());
							if (request == null) {
								BmobLog.i(BmobProFile.class, "-----------新建upload request---------------------------");
								request = fileManager.Code(filePath, uploadListener);
							} else {
								BmobLog.i(BmobProFile.class,"-----------已经存在upload request---------------------------");
							}
							request.e(thing.START);
							ByteBuffer buffer = request.bo();
							int state = request.br();
							BmobLog.i(BmobProFile.class, "-----------upload request当前状态：" + state);
							// Data goes out only for START or ERROR; any other state read from
							// br() leaves the socket untouched and nothing is reported.
							if (state == thing.START|| state == thing.ERROR) {// 开始或错误
								mSocket.write(buffer);
								mSocket.Code(new i.This(appContext,mSocket));
							}
						}
					}

				
					@Override
					public void onError(int errorcode, String error) {
						postError(uploadListener, errorcode, error);
					}

				});
			}else{//已上传
				BmobLog.i("---------------------该文件已经上传过，且文件大小一致-------------------");
				String filename = t.This.r(this.appContext)
						.W(filePath);
				String url = t.This.r(this.appContext)
						.X(filePath);
				String bmobfileMeta = t.This.r(this.appContext)
						.Y(filePath);
				BmobLog.i("本地存储的备用信息："+bmobfileMeta);
				// bmobFile stays null if the stored metadata is missing or fails to parse; the
				// listener still receives the stored filename and URL.
				BmobFile bmobFile =null;
				try {
					is meta = new is(new JSONObject(bmobfileMeta));
				    bmobFile=new BmobFile(meta.getFilename(), meta.getGroup(), meta.aY());
				} catch (Exception e) {
	
				}
				postUploadSuccess(uploadListener, filename,
						url, bmobFile);
				// The status marking a skipped upload is set only after the success callback has
				// already run.
				response.setStatusCode(darkness.SDK_ERROR_FILE_UPLOADED.getValue());
			}
		}
		return response;
	}

	/**
	 * 批量上传
	 * 
	 * @param filePaths
	 * @param uploadBatchListener
	 */
	public void uploadBatch(String[] filePaths,
			UploadBatchListener uploadBatchListener) {
		// A null or empty array is reported with SDK_ERROR_FILE_NOT_EXIST and starts no upload.
		if (filePaths != null && filePaths.length > 0) {
			// Three shared lists collect results as the chained uploads complete, in file order.
			uploadBatchAt(0, filePaths, new ArrayList<String>(),
					new ArrayList<String>(), new ArrayList<BmobFile>(),
					uploadBatchListener);
		} else {
			uploadBatchListener.onError(
					darkness.SDK_ERROR_FILE_NOT_EXIST.getValue(), "the filePaths "
							+ darkness.Code(darkness.SDK_ERROR_FILE_NOT_EXIST));
		}
	}

	private void uploadBatchAt(int index, String[] fileList,
			List<String> filenameLists, List<String> urlLists,
			List<BmobFile> fileLists, UploadBatchListener uploadBatchListener) {
		BmobLog.i(BmobProFile.class, "正在上传第" + index + "个文件");
		int length = fileList.length;
		// For 3 files, indexes 0 and 1 are sent with isLast false and chain onward, and index 2
		// ends the batch.
		if ((index + 1) < length) {
			uploadBatchStep(false, length, index, fileList, filenameLists,
					urlLists, fileLists, uploadBatchListener);// 上传中间文件,直到最后一个文件
		} else {
			uploadBatchStep(true, length, index, fileList, filenameLists,
					urlLists, fileLists, uploadBatchListener);// 上传最后一个文件
		}
	}

	private void uploadBatchStep(final boolean isLast, final int lenght,
			final int index, final String[] fileList,
			final List<String> filenameLists, final List<String> urlLists,
			final List<BmobFile> fileLists,
			final UploadBatchListener uploadBatchListener) {
		// Uploads run one at a time: the next one starts only from this file's onSuccess, so an
		// error reported for one file stops the rest.
		upload(fileList[index], new UploadListener() {

			@Override
			public void onSuccess(String filename, String url, BmobFile file) {
				filenameLists.add(filename);
				urlLists.add(url);
				fileLists.add(file);
				// Each success reports arrays of full batch length; toArray fills the first
				// entries and leaves the rest null, e.g. after the first of 3 files the names
				// array is [name1, null, null].
				uploadBatchListener.onSuccess(isLast,
						filenameLists.toArray(new String[lenght]),
						urlLists.toArray(new String[lenght]),
						fileLists.toArray(new BmobFile[lenght]));
				if (!isLast) {
					uploadBatchAt(index + 1, fileList, filenameLists, urlLists,
							fileLists, uploadBatchListener);
				}
			}

			@Override
			public void onProgress(int progress) {
				// Progress carries the 1-based file number and the batch size, plus the value
				// com.bmob.utils.This.Code derives from them.
				uploadBatchListener.onProgress(index + 1, progress, lenght,
						com.bmob.utils.This.Code(index + 1, lenght));
			}

			@Override
			public void onError(int statuscode, String errormsg) {
				uploadBatchListener.onError(statuscode, errormsg);
			}

		});
	}

	/**
	 * 下载文件
	 * 
	 * @param filename
	 * @param downloadListener
	 */
	public BTPFileResponse download(final String filename,
			final DownloadListener downloadListener) {
		// A fresh response; only the branch that skips the download sets its status.
		BTPFileResponse response=new BTPFileResponse();
		boolean isExistKey = t.This.r(this.appContext)
				.ac(filename);
		int isDonwnload = t.This.r(this.appContext)
				.ad(filename);//为1代表下载完毕，否则没下载完毕或未下载
		String localpath=t.This.r(this.appContext).af(filename);
		boolean isFileMissing=false;
		// The local copy is missing when no path is stored or the file was deleted.
		if((localpath!=null))
		{
        	File file=new File(localpath);
        	if(!file.exists()){//文件已删除
        		isFileMissing=true;
        	}
		}else{
			isFileMissing=true;
		}
		// 本地文件缺失或尚未下载完毕时需要重新下载
		if (isFileMissing||!isExistKey||isDonwnload!=1) {
			// When Q returns a request for this name it is reused; otherwise Code builds one tied
			// to downloadListener, all before the connection is checked.
			o.this_ request = fileManager.Q(filename);// 判断下载请求是否存在
			if (request == null) {
				BmobLog.i(BmobProFile.class, "-----------新建Download request---------------------------");
				request = fileManager.Code(filename, downloadListener);
			} else {
				BmobLog.i(BmobProFile.class, "-----------已经存在Download request---------------------------");
			}
			request.e(thing.START);
			final ByteBuffer buffer = request.bo();
			// buffer and state are captured before checkConnection, so onSuccess acts on the
			// values read here rather than on any later change.
			final int state = request.br();
			BmobLog.i(BmobProFile.class, "-----------Download request当前状态：" + state);
			checkConnection(appContext, false, new CommonListener() {

				@Override
				public void onSuccess() {
					if (state == thing.START|| state == thing.ERROR) {
						mSocket.write(buffer);
						mSocket.Code(new i.This(appContext,mSocket));
					}
				}

				
				@Override
				public void onError(int statuscode, String errormsg) {
					postError(downloadListener, statuscode, errormsg);
				}

			});
		} else {// 已存在下载文件，不需要重新下载
			// Reads the stored path again; this branch is reached only when localpath was non-null
			// and the file existed.
			String filePathString = t.This.r(this.appContext)
					.af(filename);
			response.setStatusCode(darkness.SDK_ERROR_FILE_DOWNLOADED.getValue());
			postDownloadSuccess(downloadListener, filePathString);
		}
		return response;
	}
	
	/**
	 * 提交缩略图任务
	 * 
	 * @param filename
	 * @param thumbnailListener
	 */
	public void submitThumnailTask(final String filename,
			final int modelId, final ThumbnailListener thumbnailListener) {
		if (TextUtils.isEmpty(filename)) {
			postError(thumbnailListener, darkness.SDK_ERROR_THUMBNAIL_FILE_NAME_NULL.getValue(),
					darkness.Code(darkness.SDK_ERROR_THUMBNAIL_FILE_NAME_NULL));
		} else {
			// Only model ids 1 to 6 are accepted; 0 or 7 reports SDK_ERROR_THUMBNAIL_MODEL_ID_0
			// without checking the connection.
			if(modelId>0&&modelId<7){
				// The request is built before the connection check, so it exists even when the
				// check fails.
				final o.this_ request = fileManager.Code(filename, modelId,thumbnailListener);
				checkConnection(appContext, true, new CommonListener() {

					@Override
					public void onSuccess() {
						// 判断模板是否下载，判断该模块生成缩略图
						String str = spUtil.getValue("userScaleModels", "");
						// The stored userScaleModels string becomes a map keyed by model id; a
						// null or empty map reports SCALE_MODE_NULL, while a map lacking modelId
						// reports SCALE_MODE_NOT_EXIST.
						Map<Integer, t_2> models = com.bmob.utils.This.Code(com.bmob.utils.This.aj(str));
						if (models != null && models.size() > 0) {
							if (models.containsKey(modelId)) {
								request.e(thing.START);
								ByteBuffer buffer = request.bo();
								// Unlike upload and download, the buffer is written without
								// checking the request state.
								mSocket.write(buffer);
								mSocket.Code(new i.This(appContext,mSocket));
							} else {
								postError(
										thumbnailListener,
										darkness.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(),
												darkness.Code(darkness.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST));
							}
						} else {
							postError(
									thumbnailListener,
									darkness.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL.getValue(),
									darkness.Code(darkness.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL));
						}
					}

				
					@Override
					public void onError(int errorcode, String error) {
						postError(thumbnailListener, errorcode, error);
					}

				});
			}else{
				postError(
						thumbnailListener,
						darkness.SDK_ERROR_THUMBNAIL_MODEL_ID_0.getValue(),
						darkness.Code(darkness.SDK_ERROR_THUMBNAIL_MODEL_ID_0));
			}
		}
	}
	
	/**
	 * 本地生成缩略图
	 * 
	 * @param filename
	 * @param modelId
	 * @param thumbnailListener
	 */
	public void getLocalThumbnail(final String filename,final int modelId,
			final LocalThumbnailListener thumbnailListener) {
		final BTPFileResponse response = be.z(filename);
		if (!response.isExists()) {
			String desc = filename + darkness.Code(darkness.SDK_ERROR_FILE_NOT_EXIST);
			postError(thumbnailListener, darkness.SDK_ERROR_FILE_NOT_EXIST.getValue(), desc);// 文件不存在,直接返回
		}else{
			acknowledge.This fileType=acknowledge.R(filename);
			// A null file type becomes suffix 0, which acknowledge.j then judges like any other
			// value.
			final int suffix=fileType==null?0:fileType.gm;
			boolean isCorrectFileSuffix=acknowledge.j(suffix);
			if(!isCorrectFileSuffix){
				postError(thumbnailListener,
						darkness.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT.getValue(),
						darkness.Code(darkness.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT));
				// Stops before any connection check when the suffix is rejected.
				return;
			}
			checkConnection(appContext, true, new CommonListener() {

				@Override
				public void onSuccess() {
					// 判断模板是否下载，判断该模块生成缩略图
					String str = spUtil.getValue("userScaleModels", "");
					Map<Integer, t_2> models = com.bmob.utils.This.Code(com.bmob.utils.This.aj(str));
					if (models != null && models.size() > 0) {
						if (models.containsKey(modelId)) {
							t_2 model = models.get(modelId);
							// The name combines file, model id and the model's size at quality
							// 100; a cached file with that name is returned only when it exists
							// and is non-empty.
							String thumbnailName=com.bmob.utils.This.Code(filename, modelId, model.getWidth(), model.getHeight(), 100);
							File thumbnailFile=BmobPro.getInstance(appContext).getThumbnail(thumbnailName);
							if(thumbnailFile.exists()&&thumbnailFile.length()>0){
								String absolutePath=thumbnailFile.getAbsolutePath();
								postThumbnailSuccess(thumbnailListener, absolutePath);
							}else{
								// Otherwise the thumbnail is generated locally at the model's
								// width and height with quality 100, passing true on this
								// model-based path.
								r.This.Code(filename, thumbnailListener).Code(true,modelId,model.getWidth(), model.getHeight()).Code(appContext, thumbnailName, 100);	
							}
						} else {
							postError(
									thumbnailListener,
									darkness.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(),
									darkness.Code(darkness.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST));
						}
					} else {
						postError(
								thumbnailListener,
								darkness.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL.getValue(),
								darkness.Code(darkness.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL));
					}
				}

			
				@Override
				public void onError(int errorcode, String error) {
					postError(thumbnailListener, errorcode, error);
				}

			});
		}
	}
	
	/**
	 * 本地生成缩略图
	 *
	 * @param filename
	 * @param modelId
	 * @param imageWidth
	 * @param imageHeight
	 * @param thumbnailListener
	 */
	public void getLocalThumbnail(final String filename,final int modelId,int imageWidth,
			int imageHeight,final LocalThumbnailListener thumbnailListener){
		// Delegates with quality fixed at 100.
		getLocalThumbnail(filename, modelId, imageWidth, imageHeight, 100, thumbnailListener);
	}
	
	/**
	 * 本地生成缩略图
	 *
	 * @param filename
	 * @param modelId
	 * @param imageWidth
	 * @param imageHeight
	 * @param quality
	 * @param thumbnailListener
	 */
	public void getLocalThumbnail(final String filename,final int modelId,int imageWidth,
			int imageHeight,int quality,final LocalThumbnailListener thumbnailListener){
		// This variant skips the existence, suffix, connection and model checks and never reuses a
		// cached thumbnail; it passes false where the model-based path passes true.
		String thumbnailName=com.bmob.utils.This.Code(filename, modelId, imageWidth, imageHeight, quality);
		r.This.Code(filename, thumbnailListener).Code(false,modelId,imageWidth, imageHeight).Code(appContext, thumbnailName, quality);	
	}
	
	/**
	 * 文件URL私有认证
	 * @param key
	 * @param url
	 * @param accessKey
	 * @param effectiveTime
	 * @param secret
	 * @return
	 */
	public String signURL(String key,String url, String accessKey,
            long effectiveTime, String secret) {
        String signURL = "";
        try {
            String etime = "";
            // Without a secret the URL carries only t=2 and the access key, with no expiry or
            // token.
            if (TextUtils.isEmpty(secret)) {
                signURL = url + "?t=2&a=" + accessKey;
            } else {
            	// The stored difference between local and server clocks, in seconds and defaulting
            	// to 0, is subtracted so the expiry follows server time; e.g. local 1000, interval
            	// 30 and effectiveTime 600 give e=1570.
            	long interval=spUtil.Code("server_interval", 0L);//服务器时间差（秒）
            	long c_time=System.currentTimeMillis()/1000;
            	long serverTime=c_time-interval;
                String s = "/" + key + etime;
                String expire = "?t=2&a=" + accessKey + "&e=" + (serverTime + effectiveTime);
                byte[] digest = Tempest.B(s, secret);
                // The digest is Base64-encoded without line wrapping, then '+' and '/' become '-'
                // and '_' so the token can sit in the query string unescaped.
                String token = new String(Base64.encode(digest, Base64.NO_WRAP), com.bmob.utils.thing.lb)
                        .replace("+", "-").replace("/", "_");
                signURL = url + expire + "&token=" + token;
            }
        } catch (Exception e) {
            // Any failure is printed and the method returns whatever signURL held, the empty
            // string if the failure came before assignment.
            e.printStackTrace();
        }
        return signURL;
    }
	
	/**
	 * 获取文件的真实URL地址
	 * @param fileName
	 * @param getAccessUrlListener
	 */
	public void getAccessURL(final String fileName,final GetAccessUrlListener getAccessUrlListener){
		// An empty name is reported with the THUMBNAIL_FILE_NAME_NULL code and no connection check
		// is made.
		if (TextUtils.isEmpty(fileName)) {
			postError(getAccessUrlListener, darkness.SDK_ERROR_THUMBNAIL_FILE_NAME_NULL.getValue(),
					darkness.Code(darkness.SDK_ERROR_THUMBNAIL_FILE_NAME_NULL));
		} else {
			checkConnection(appContext, true, new CommonListener() {

				@Override
				public void onSuccess() {
					// Here the request is built only after the connection check succeeds, and its
					// buffer is written without reading its state.
					o.this_ request=fileManager.Code(fileName, getAccessUrlListener);
					request.e(thing.START);
					ByteBuffer buffer=request.bo();
					mSocket.write(buffer);
					mSocket.Code(new i.This(appContext,mSocket));
				}

				
				@Override
				public void onError(int errorcode, String error) {
					postError(getAccessUrlListener, errorcode, error);
				}

			});
		}
	}
	
	/**
	 * 删除文件
	 * @param fileName
	 * @param deleteFileListener
	 */
	public void deleteFile(final String fileName,final DeleteFileListener deleteFileListener){
		// An empty name is reported with the THUMBNAIL_FILE_NAME_NULL code and nothing is sent.
		if (TextUtils.isEmpty(fileName)) {
			postError(deleteFileListener, darkness.SDK_ERROR_THUMBNAIL_FILE_NAME_NULL.getValue(),
					darkness.Code(darkness.SDK_ERROR_THUMBNAIL_FILE_NAME_NULL));
		} else {
			checkConnection(appContext, true, new CommonListener() {

				@Override
				public void onSuccess() {
					// As in getAccessURL, the request exists only once the connection check
					// succeeds, and a failed check goes straight to deleteFileListener.
					o.this_ request=fileManager.Code(fileName, deleteFileListener);
					request.e(thing.START);
					ByteBuffer buffer=request.bo();
					mSocket.write(buffer);
					mSocket.Code(new i.This(appContext,mSocket));
				}

				
				@Override
				public void onError(int errorcode, String error) {
					postError(deleteFileListener, errorcode, error);
				}
				
			});
		}
	}
}
