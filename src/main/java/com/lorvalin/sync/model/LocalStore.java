/*
 * Persists one sync account's state as protobuf files under a per-account directory: account info,
 * the download-state bundle, the folder list, one item-list file per folder entry, and the pending
 * folder and item operation lists. Every save goes through writeMessage, which writes a '.doing'
 * temporary file and renames it onto the real name. Every load opens the file with openReadStream
 * and parses it back into a builder, returning null when the file is absent or cannot be parsed.
 * Static helpers work on the directory layout without an instance: one checks whether the folder
 * list exists, and one copies or moves an account's files to another account id, driven by the
 * entries of the source folder list.
 */
package com.lorvalin.sync.model;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.MessageLite;
import com.lorvalin.favorite.SyncIdGenerator;
import com.lorvalin.favorite.SyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

//本地数据存储管理
public class LocalStore {
    //存储根目录
    private static final String ROOT_DIR_NAME = "kksync";

    //存放同步用户信息的文件名
    private static final String ACCOUNT_FILE = "account";

    //存放两种条目下载状态的文件
    private static final String VER_BUNDLE_FILE = "ver_bundle";
    //存放文件夹条目列表的文件名
    private static final String FOLDER_BUNDLE_FILE = "folder_bundle";
    //存放资源条目列表的文件名前缀
    private static final String ITEM_BUNDLE_PREFIX = "ib_";
    //存放文件夹条目操作列表的文件名
    private static final String OP_FOLDER_BUNDLE_FILE = "op_folder_bundle";
    //存放资源条目操作列表的文件名
    private static final String OP_ITEM_BUNDLE_FILE = "op_item_bundle";

    //存放为写入新内容而建立的临时文件名后缀
    private static final String TMP_SUFFIX = ".doing";

    //基目录，按用户id分目录存储
    private String baseDir;

    //构造函数
    public LocalStore(Context context, String accountId) {
        // baseDir is the root from getBaseDir plus the account id, e.g. <root>/kksync/<accountId>.
        // No directory is created here; openWriteStream asks SyncIdGenerator.makeParentDirs for
        // the parents on the first save.
        this.baseDir = getBaseDir(context)+File.separator+accountId;
    }

    //保存账户信息
    public boolean saveAccount(BundleProtos.SyncAccount.Builder data) {
        // Returns true only when writeMessage succeeds. A null builder is logged and yields false,
        // and build() runs inside the try, so an exception from it also yields false.
        boolean res = false;

        if (null != data) {
            String file = this.baseDir + File.separator + ACCOUNT_FILE;
            try {
                res = writeMessage(file, data.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("kksync", "writeAccount: save data is null !");
        }

        return res;
    }

    //加载账户信息
    public BundleProtos.SyncAccount.Builder loadAccount() {
        // Returns null when the file does not exist, cannot be opened or fails to parse, so null
        // covers both "nothing stored yet" and an unreadable file.
        BundleProtos.SyncAccount.Builder res = null;

        String file = this.baseDir + File.separator + ACCOUNT_FILE;
        FileInputStream io = openReadStream(file);
        if (null != io) {
            try {
                // parseFrom reads the whole stream, and toBuilder gives a mutable copy that the
                // caller can change and hand back to saveAccount.
                res = BundleProtos.SyncAccount.parseFrom(io).toBuilder();
                io.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    //存储二种条目的下载状态
    public boolean saveVerBundle(SyncProtos.SyncVerBundle.Builder data) {
        // Same pattern as saveAccount: false on null input or on any failure while writing.
        boolean res = false;

        if (null != data) {
            String file = this.baseDir + File.separator + VER_BUNDLE_FILE;
            try {
                res = writeMessage(file, data.build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.e("kksync", "writeVerBundle: save data is null !");
        }

        return res;
    }

    //加载二种条目列表的下载状态
    public SyncProtos.SyncVerBundle.Builder loadVerBundle() {
        // As with loadAccount, null means the ver_bundle file is missing or could not be parsed.
        SyncProtos.SyncVerBundle.Builder res = null;

        String file = this.baseDir + File.separator + VER_BUNDLE_FILE;
        FileInputStream io = openReadStream(file);
        if (null != io) {
            try {
                res = SyncProtos.SyncVerBundle.parseFrom(io).toBuilder();
                io.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    //存储文件夹条目列表
    public boolean saveFolderBundle(BundleProtos.SyncFolderBundle.Builder data) {
        boolean res = false;

        if (null != data) {
            String file = this.baseDir + File.separator + FOLDER_BUNDLE_FILE;
            try {
                res = writeMessage(file, data.build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.e("kksync", "writeFolderBundle: save data is null !");
        }

        return res;
    }

    //加载文件夹条目列表
    public BundleProtos.SyncFolderBundle.Builder loadFolderBundle() {
        BundleProtos.SyncFolderBundle.Builder res = null;

        // A null result from this load is also how copyBundles detects that an account has no
        // folder list yet.
        String file = this.baseDir + File.separator + FOLDER_BUNDLE_FILE;
        FileInputStream io = openReadStream(file);
        if (null != io) {
            try {
                res = BundleProtos.SyncFolderBundle.parseFrom(io).toBuilder();
                io.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    //存储资源列表
    public boolean saveItemBundle(BundleProtos.SyncItemBundle.Builder data) {
        boolean res = false;

        if (null != data) {
            // The file name is built from the bundle's own parent id and id, in that order. For
            // example, parentId 'p1' and id 'x' give 'ib_p1_x'.
            String file = this.baseDir + File.separator + buildItemBundleName(data.getParentId(), data.getId());
            try {
                res = writeMessage(file, data.build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.e("kksync", "writeItemBundle: save data is null !");
        }

        return res;
    }

    //加载资源条目列表
    public BundleProtos.SyncItemBundle.Builder loadItemBundle(String itemId, String parentId) {
        BundleProtos.SyncItemBundle.Builder res = null;

        // The name is built from the arguments in the order itemId, parentId. For example, ('x',
        // 'p1') gives 'ib_x_p1'.
        String file = this.baseDir + File.separator + buildItemBundleName(itemId, parentId);
        FileInputStream io = openReadStream(file);
        if (null != io) {
            try {
                res = BundleProtos.SyncItemBundle.parseFrom(io).toBuilder();
                io.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    //删除资源列表
    public boolean deleteItemBundle(String itemId, String parentId) {
        boolean res = false;

        // Both ids must be non-empty; otherwise nothing is deleted and false is returned.
        // File.delete also returns false when the file does not exist.
        if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(parentId)) {
            String file = this.baseDir + File.separator + buildItemBundleName(itemId, parentId);
            File io = new File(file);
            res = io.delete();
        } else {
            Log.e("kksync", "deleteItemBundle: metadata or parent id is null !");
        }

        return res;
    }

    //存储文件夹操作列表
    public boolean saveFolderOpBundle(SyncProtos.SyncFolderOpBundle.Builder data) {
        boolean res = false;

        if (null != data) {
            String file = this.baseDir + File.separator + OP_FOLDER_BUNDLE_FILE;
            try {
                res = writeMessage(file, data.build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.e("kksync", "writeFolderOpBundle: save data is null !");
        }

        return res;
    }

    //加载文件夹操作列表
    public SyncProtos.SyncFolderOpBundle.Builder loadFolderOpBundle() {
        SyncProtos.SyncFolderOpBundle.Builder res = null;

        String file = this.baseDir + File.separator + OP_FOLDER_BUNDLE_FILE;
        FileInputStream io = openReadStream(file);
        if (null != io) {
            try {
                res = SyncProtos.SyncFolderOpBundle.parseFrom(io).toBuilder();
                io.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    //存储资源操作列表
    public boolean saveItemOpBundle(SyncProtos.SyncItemOpBundle.Builder data) {
        boolean res = false;

        if (null != data) {
            String file = this.baseDir + File.separator + OP_ITEM_BUNDLE_FILE;
            try {
                res = writeMessage(file, data.build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.e("kksync", "writeItemOpBundle: save data is null !");
        }

        return res;
    }

    //加载资源操作列表
    public SyncProtos.SyncItemOpBundle.Builder loadItemOpBundle() {
        SyncProtos.SyncItemOpBundle.Builder res = null;

        String file = this.baseDir + File.separator + OP_ITEM_BUNDLE_FILE;
        FileInputStream io = openReadStream(file);
        if (null != io) {
            try {
                res = SyncProtos.SyncItemOpBundle.parseFrom(io).toBuilder();
                io.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    //清除基目录下的所有文件
    public void clearFiles() {
        // Only plain files directly inside baseDir are deleted. Subdirectories and the directory
        // itself remain, and the result of each delete is ignored.
        File path = new File(this.baseDir);
        File[] files = path.listFiles();
        //目录不存在时没有可清除的文件
        if (null == files) return;

        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    //写方法，封装了临时写文件的写操作
    private boolean writeMessage(String filePath, MessageLite message) {
        boolean res = false;

        // The message is first written to '<path>.doing', so the file at the real path is not
        // touched until the write has finished. Until the rename, any earlier version stays
        // readable.
        FileOutputStream tmpIO = openWriteStream(toTempPath(filePath));
        if (null != tmpIO) {
            try {
                message.writeTo(tmpIO);
                tmpIO.close();
            }catch (Exception e) {
                e.printStackTrace();
                // On a write failure the temporary file is deleted and false is returned, so an
                // earlier file at filePath is left as it was.
                finishWrite(filePath, false);
                return res;
            }

            // Commits by renaming the temporary file onto filePath. res is set from the temporary
            // write; the outcome of the rename does not feed into it.
            finishWrite(filePath, true);

            res = true;
        } else {
            // openWriteStream returned null, either because the parent directories could not be
            // made or because the file could not be opened.
            Log.e("kksync", "writeMessage: "+filePath+" : file I/O error !");
        }

        return res;
    }

    //由正式名字加TMP_SUFFIX得到临时文件名
    private String toTempPath(String path) {
        return path+TMP_SUFFIX;
    }

    //重命名文件来完成提交操作，如没有提交成功，则删除临时文件
    private void finishWrite(String path, boolean isSuccess) {
        // Rebuilds the temporary name the same way toTempPath does, so the two must stay in step.
        File tmpFile = new File(path+TMP_SUFFIX);
        if (isSuccess) {
            tmpFile.renameTo(new File(path));
        } else {
            tmpFile.delete();
        }
    }

    //判断账户目录下是否还没有FOLDER_BUNDLE_FILE文件
    public static boolean hasNoFolderBundle(Context context, String accountId) {
        // Defaults to true, so an empty account id is reported as having no folder bundle. Only
        // the file's existence is checked, not whether it parses.
        boolean res = true;

        if (!TextUtils.isEmpty(accountId)) {
            String baseDir = getBaseDir(context) + File.separator + accountId;
            String file = baseDir + File.separator + FOLDER_BUNDLE_FILE;
            File io = new File(file);
            if (io.exists()) {
                res = false;
            }

        }

        return res;
    }

    //将用户ID1命名空间下的元数据拷贝到用户ID2的命名空间下，isMove时删除源文件
    public static boolean copyBundles(Context context, String srcAccountId, String destAccountId, boolean isMove) {
        // res becomes true only once both ids are non-empty. After that, any single failed copy
        // sets it to false while the remaining copies still run.
        boolean res = false;

        String srcDir;
        String destDir;
        if (!TextUtils.isEmpty(srcAccountId) && !TextUtils.isEmpty(destAccountId)) {
            String baseDir = getBaseDir(context);
            srcDir = baseDir + File.separator + srcAccountId;
            destDir = baseDir + File.separator + destAccountId;

            res = true;
        } else {
            return res;
        }

        String srcFile = null;
        String destFile = null;

        //拷贝文件夹条目文件
        LocalStore srcStore = new LocalStore(context, srcAccountId);
        // The source folder list is read first because its entries name the per-folder item files
        // to copy. Without it the method returns false and copies nothing.
        BundleProtos.SyncFolderBundle.Builder folderBundle = srcStore.loadFolderBundle();
        //当folder_bundle文件还没有生成时，这里返回false
        if (null == folderBundle) return false;

        srcFile = srcDir + File.separator + LocalStore.FOLDER_BUNDLE_FILE;
        destFile = destDir + File.separator + LocalStore.FOLDER_BUNDLE_FILE;
        // Deleting the source folder_bundle after a successful copy does not affect the loop
        // below, which walks the list already loaded into folderBundle.
        if (!SyncIdGenerator.copyFile(srcFile, destFile)) {
            res = false;
        } else {
            //删除folder_bundle文件
            if (isMove) new File(srcFile).delete();
        }

        //拷贝资源条目文件
        List<BundleProtos.SyncFolderBundleEntry> entries = folderBundle.getEntriesList();
        // Each entry's item file name is built from the parent id and then the id. When copyFile
        // reports failure for an entry, res becomes false and the loop moves on to the next entry.
        for (BundleProtos.SyncFolderBundleEntry entry : entries) {
            if (null == entry) continue;

            srcFile  =  srcDir + File.separator +
                    LocalStore.buildItemBundleName(entry.getParentId(), entry.getId());
            destFile =  destDir + File.separator +
                    LocalStore.buildItemBundleName(entry.getParentId(), entry.getId());
            if (!SyncIdGenerator.copyFile(srcFile, destFile)) {
                res = false;
            } else {
                //删除itembundle文件
                if (isMove) new File(srcFile).delete();
            }
        }

        //拷贝文件夹操作列表
        srcFile = srcDir + File.separator + LocalStore.OP_FOLDER_BUNDLE_FILE;
        destFile = destDir + File.separator + LocalStore.OP_FOLDER_BUNDLE_FILE;
        if (!SyncIdGenerator.copyFile(srcFile, destFile)) {
            res = false;
        } else {
            //删除op_folder_bundle文件
            if (isMove) new File(srcFile).delete();
        }

        //拷贝资源操作列表文件
        srcFile = srcDir + File.separator + LocalStore.OP_ITEM_BUNDLE_FILE;
        destFile = destDir + File.separator + LocalStore.OP_ITEM_BUNDLE_FILE;
        if (!SyncIdGenerator.copyFile(srcFile, destFile)) {
            res = false;
        } else {
            //删除op_item_bundle文件
            if (isMove) new File(srcFile).delete();
        }

        //拷贝二种条目的下载状态
        srcFile = srcDir + File.separator + LocalStore.VER_BUNDLE_FILE;
        destFile = destDir + File.separator + LocalStore.VER_BUNDLE_FILE;
        if (!SyncIdGenerator.copyFile(srcFile, destFile)) {
            res = false;
        } else {
            //删除ver_bundle文件
            if (isMove) new File(srcFile).delete();
        }

        // True only when every copy attempted after the folder list loaded succeeded. With isMove,
        // a source file is deleted only after its own copy succeeded, so files whose copy failed
        // remain in the source directory.
        return res;
    }

    //如果同步调试模式开启，则将根目录置为外部存储下的Download目录，否则是内部存储
    private static String getBaseDir(Context context) {
        // Normally the root lies in app-private internal storage under kksync. In debug mode it
        // moves to the app's external Downloads directory, so files written in one mode are not
        // found in the other.
        String res = context.getFilesDir().getAbsolutePath()+File.separator+ROOT_DIR_NAME;

        if (SyncManager.isDebug()) {
            res = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    +File.separator+ROOT_DIR_NAME;
        }
        return res;
    }

    //获取文件输出流
    private static FileOutputStream openWriteStream(String name) {
        FileOutputStream res = null;

        //除文件，需要保证其余的路径都已建立
        if (!SyncIdGenerator.makeParentDirs(name)) {
            Log.e("kksync", "getWriteFileIO: create dir error !");
        } else {
            File file = null;
            try {
                // createNewFile makes an empty file if none exists, and a FileOutputStream opened
                // without append truncates an existing one, so a leftover '.doing' file starts
                // empty.
                file = new File(name);
                file.createNewFile();
                res = new FileOutputStream(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    //获取文件输入流
    private static FileInputStream openReadStream(String name) {
        FileInputStream res = null;

        File file = null;
        file = new File(name);
        // A missing file is logged and reported as null rather than thrown, and the load methods
        // turn that into a null builder.
        if (!file.exists()) {
            Log.e("kksync", "getReadFileIO: file: "+name+" don't existed !");
        } else {
            try {
                res = new FileInputStream(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    //生成ItemBundle的名字
    private static String buildItemBundleName(String metadata, String parentId) {
        // Joins the prefix and both parts with '_'. For example, ('a', 'b') gives 'ib_a_b', while
        // ('b', 'a') gives a different file name, 'ib_b_a'.
        return ITEM_BUNDLE_PREFIX + metadata + "_" + parentId;
    }
}
