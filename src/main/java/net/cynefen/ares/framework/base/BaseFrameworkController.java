/*
 * Runs named commands one at a time on a single background thread, and runs other work on a cached
 * thread pool. Commands wait in a priority queue where foreground commands go before background
 * ones, and ties are broken by creation order. A new command is dropped if one with the same
 * description is already running or waiting. It also holds a thread-safe set of callbacks of type
 * T that subclasses can add to, remove from and iterate.
 */
package net.cynefen.ares.framework.base;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.cynefen.ares.framework.log.MLog;

public class BaseFrameworkController<T> implements Runnable {
	// logcat输出的Tag
	public static final String TAG = "FrameworkController";

	// 任务序列号
	private static AtomicInteger sequencing = new AtomicInteger(0);

	// 线程池
	public final ExecutorService mThreadPool = Executors.newCachedThreadPool();
	// 当前正在运行的Command
	private Command currentCommand;
	// 输入队列
	private BlockingQueue<Command> mCommands = new PriorityBlockingQueue<Command>();
	// 回调集合
	private Set<T> mCallbacks = new CopyOnWriteArraySet<T>();
	// BaseFrameworkController工作线程
	private final Thread mThread;

	/**
	 * 构造函数
	 */
	public BaseFrameworkController() {
		mThread = new Thread(this);
		mThread.setName(TAG);
		// The worker thread starts inside the constructor and loops forever, so every controller
		// created keeps a thread alive.
		mThread.start();
	}

	/**
	 * 线程方法
	 */
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		while (true) {
			Command command = null;
			try {
				// The head is peeked rather than taken, so it stays in the queue while it runs and
				// putCommand still sees it as a duplicate; only an empty queue blocks in take.
				command = mCommands.peek();
				if (command == null) {
					command = mCommands.take();
				}
				currentCommand = command;
				if (command != null) {
					String desc = command.description;
					command.runnable.run();
				}
			} catch (Exception e) {
				// An exception from a command is logged and the loop goes on to the next command.
				MLog.d(TAG, e.toString());
			} finally {
				currentCommand = null;
				if (command != null) {
					// Removes the peeked command after it runs, even if it threw; a command
					// obtained by take is already gone, so this finds nothing.
					mCommands.remove(command);
				}
			}
		}
	}

	/**
	 * 在线程池中执行任务
	 * 
	 * @param runnable
	 *            要执行的Runnable
	 */
	public void execute(Runnable runnable) {
		mThreadPool.execute(runnable);
	}
	
	/**
	 * 清空任务队列
	 */
	public void clearCommands() {
		mCommands.clear();
	}

	/**
	 * 获取回调函数集合, 快速遍历
	 * 
	 * @return 回调函数集合
	 */
	public Set<T> getCallbacks(T callback) {
		if (callback == null) {
			return mCallbacks;
		}

		// Returns a copy with the extra callback, so the shared set is not changed; passing null
		// returns the live set.
		final Set<T> callbacks = new HashSet<T>(mCallbacks);
		callbacks.add(callback);
		return callbacks;
	}

	/**
	 * 获取回调函数集合, 快速遍历
	 * 
	 * @return 回调函数集合
	 */
	public Set<T> getCallbacks() {
		return mCallbacks;
	}

	/**
	 * 添加Command, 如果同样的description的Command已经存在, 则不添加, 前台
	 * 
	 * @param description
	 *            任务描述
	 * @param runnable
	 *            要执行的Runnable
	 */
	private void put(String description, Runnable runnable) {
		putCommand(mCommands, description, runnable, true);
	}

	/**
	 * 添加Command, 如果同样的description的Command已经存在, 则不添加, 后台
	 * 
	 * @param description
	 *            任务描述
	 * @param runnable
	 *            要执行的Runnable
	 */
	private void putBackground(String description, Runnable runnable) {
		putCommand(mCommands, description, runnable, false);
	}

	/**
	 * 添加Command到队列中, 如队列中存在同样的description任务, 则不添加新的任务
	 * 
	 * @param commands
	 *            任务队列
	 * @param description
	 *            任务描述
	 * @param runnable
	 *            要执行的Runnable
	 */
	private void putCommand(BlockingQueue<Command> commands, String description, Runnable runnable, boolean isForeground) {
		try {
			if (currentCommand != null) {
				// Descriptions are compared with equals, so a null description on a queued or
				// running command throws NullPointerException.
				if (currentCommand.description.equals(description)) {
					return;
				}
			}
			for (Command command : commands) {
				if (command.description.equals(description)) {
					return;
				}
			}
			Command command = new Command();
			command.runnable = runnable;
			command.description = description;
			command.isForeground = isForeground;
			commands.put(command);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加回调函数
	 * 
	 * @param callback
	 *            回调函数
	 */
	public void addCallback(T callback) {
		mCallbacks.add(callback);
	}

	/**
	 * 删除回调函数
	 * 
	 * @param callback
	 *            回调函数
	 */
	public void removeCallback(T callback) {
		mCallbacks.remove(callback);
	}

	/**
	 * 执行方法封装, 前台任务优先, 同类按序列号先后
	 */
	class Command implements Comparable<Command> {

		int sequence;

		// 任务描述
		public String description;

		// 要执行的Runnable
		public Runnable runnable;

		boolean isForeground;

		Command() {
			this.sequence = sequencing.getAndIncrement();
		}

		@Override
		public int compareTo(Command another) {
			// Example: a foreground command with sequence 5 sorts before a background one with
			// sequence 2; two foreground commands with 3 and 7 run in the order 3, then 7.
			if (another.isForeground && !isForeground) {
				return 1;
			} else if (!another.isForeground && isForeground) {
				return -1;
			}
			return this.sequence - another.sequence;
		}
	}

}
