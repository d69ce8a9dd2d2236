package com.fy.toolhelper.tool;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fy.toolhelper.util.StringUtils;
import com.fy.tre.exception.TreException;
import com.fy.wetoband.tool.Tool;

import java.io.File;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/**
 * 具备响应不同Action的工具<br>
 * <p>
 * 在处理每次请求之前会判断工具是否被初始化, 若未初始化则调用{@link #onInit(com.fy.toolhelper.tool.ActionTool.GlobalContext, String)}方法<br>
 * 在处理每次请求的时候, 首先调用{@link #onBeforeAct(HttpServletRequest, HttpServletResponse, com.fy.toolhelper.tool.ActionTool.TemporyContext, String)}获得
 * 本次请求的具体的ACTION字符串, 然后找到对应字符串的处理方法执行, 执行完毕后调用{@link #onAfterAct(String, Object)}
 * 如果 方法执行过程中发生异常<br>
 * 则调用{@link #onCatchException(Throwable)}进行处理<br>
 * 否则使用ACTION方法对应的ResultHandler进行处理, 处理完毕后返回, <b>本工具的核心就是 ACTION方法</b><br>
 * <p>
 * 注: 只共用同一个线程的同一次请求过程中的所有方法共用同一块动态池<br>
 * 注意ACTION方法引发异常后不会影响以前已经提交的事务<br>
 * 对于特意抛出异常来实现业务逻辑错误的情况请定义可导出为JSON的异常对象, 再由{@link #onCatchException(Throwable)}返回该对象以输出给客户端
 * <p>
 * 目前已实现的方法:
 * <p>
 * {@link #act act} 执行 <br>
 * {@link #getRequest getRequest} 取得HTTPSERVLETREQUEST<br>
 * {@link #getResponse getResponse} 取得HTTPSERVLETRESPONSE<br>
 * {@link #getGlobal getGlobal} 取得全局信息<br>
 * {@link #getTempory getTempory} 取得临时信息<br>
 * {@link #getBean getBean} 创建bean的实例<br>
 * {@link #getUploadFile getUploadFile} 取得上传文件对象<br>
 * {@link #getUploadFiles getUploadFiles} 取得上传文件对象<br>
 * {@link #getDBConnection getDBConnection} 取得一个数据库连结<br>
 * {@link #getNullableDBConnection getNullableDBConnection} 取得一个数据库连结<br>
 * {@link #startTransaction startTransaction} 开始事务, 即setAutocommit(false)设置<br>
 * {@link #commitTransactionIfNeed commitTransactionIfNeed} 提交事务 即commit()<br>
 * {@link #runToolStatic runToolStatic(Long toolID, Long toolVersionID, String param, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, Object> queryParam)}
 * 执行另一个工具<br>
 * {@link #runToolStatic runToolStatic(String anotherName, Long toolVersionID, String param, HttpMethod method, HttpEntity<?> requestEntity, Class<T> responseType, Map<String, Object> queryParam)}<br>
 * <br>
 * 
 */
@SuppressWarnings("deprecation")
public abstract class ActionTool extends Tool {
	
	private static final Logger LOG = LoggerFactory.getLogger(ActionTool.class);
	
	/**
	 * HttpServletRequest代理<br>
	 * 
	 */
	public final static class ProxyHttpServletRequest extends HttpServletRequestWrapper {
		
		/**
		 * 参数名代理前缀*
		 */
		private static final String PROXY_PARAM_PREFIX = "PROXY_PARAM#";
		
		public ProxyHttpServletRequest(HttpServletRequest request) {
			super(request);
		}
		
		/**
		 * 查询参数顺序为: <br>
		 * 1.RequestParams<br>
		 * 2."PROXY_PARAM#"+name<br>
		 * 3.HTTP调用方请求Map<br>
		 * <p>
		 * 调用该方法的线程必须绑定了工具上下文 否则抛出异常
		 */
		public String getParameter(String name) {
			// An empty name returns null before any lookup.
			if (name == null || name.isEmpty())
				return null;
			
			String resultFromRequest = super.getParameter(name);
			if (resultFromRequest != null)
				return resultFromRequest;
			
			// 试图从临时代理池中取值
			Object resultFromProxyContext = ActionTool.getTempory(getProxyParamName(name));
			if (resultFromProxyContext != null)
				return resultFromProxyContext.toString();
			
			// 试图从提供的初始参数集合中取值
			ActionTool tool = ActionTool.getCurrentContext();
			// This is reached only when a pool exists but has no tool bound. With no pool at all,
			// getTempory has already thrown.
			if (tool == null)
				throw new RuntimeException("未绑定工具上下文!");
			
			Map<String, Object> runToolParamsMap = tool.onProvideRunToolParamMap();
			if (runToolParamsMap == null)
				return null;
			
			Object resultFromRunToolParamMap = runToolParamsMap.get(name);
			return resultFromRunToolParamMap == null ? null : resultFromRunToolParamMap.toString();
		}
		
		private static String getProxyParamName(String paramName) {
			return StringUtils.concatAsStr(PROXY_PARAM_PREFIX, paramName);
		}
	}
	
	/**
	 * ACTION_TOOL专用动态池键<br>
	 * 只使用 TLP_KEY_TOOL, TLP_KEY_REQUEST, TLP_KEY_RESPONSE, TLP_KEY_DB_CONN<br>
	 * <p>
	 * DF# 命名的动态键为框架保留键, 其它情况下请勿使用
	 * 
	 */
	private static final String TLP_KEY_TOOL = "DF#TLP_KEY_TOOL#";
	
	/**
	 * ACTION_TOOL专用动态池键<br>
	 * 只使用 TLP_KEY_TOOL, TLP_KEY_REQUEST, TLP_KEY_RESPONSE, TLP_KEY_DB_CONN<br>
	 * <p>
	 * DF# 命名的动态键为框架保留键, 其它情况下请勿使用
	 * 
	 */
	private static final String TLP_KEY_REQUEST = "DF#TLP_KEY_REQUEST#";
	
	/**
	 * ACTION_TOOL专用动态池键<br>
	 * 只使用 TLP_KEY_TOOL, TLP_KEY_REQUEST, TLP_KEY_RESPONSE, TLP_KEY_DB_CONN<br>
	 * <p>
	 * DF# 命名的动态键为框架保留键, 其它情况下请勿使用
	 * 
	 */
	private static final String TLP_KEY_RESPONSE = "DF#TLP_KEY_RESPONSE#";
	
	/**
	 * ACTION_TOOL专用动态池键<br>
	 * 只使用 TLP_KEY_TOOL, TLP_KEY_REQUEST, TLP_KEY_RESPONSE, TLP_KEY_DB_CONN<br>
	 * <p>
	 * DF# 命名的动态键为框架保留键, 其它情况下请勿使用
	 * 
	 */
	private static final String TLP_KEY_DB_CONN = "DF#TLP_KEY_DB_CONN#";
	
	/**
	 * 默认的BEAN名称<br>
	 * 当Bean的名称为空时赋为该值<br>
	 * <b>当赋予自定义的名称时请勿使用该名字</b>
	 */
	private static final String BEAN_DEFAULT_NAME = "DF#BEAN_DEFAULT_NAME#";
	
	/**
	 * 线程内共享动态池<br>
	 * 动态池具备从父线程继承的能力
	 */
	private final static ThreadLocal<Map<Object, Object>> threadLocalPool = new InheritableThreadLocal<Map<Object, Object>>();
	
	/**
	 * 全局共享共享动态池<br>
	 * 线程安全的
	 */
	private final static Map<Object, Object> globalPool = new ConcurrentHashMap<Object, Object>();
	
	/**
	 * Bean定义动态池<br>
	 * {&lt类别, {&lt名称, 方法类&gt}&gt} <br>
	 * 线程安全的 <br>
	 * <i>定义了BEAN创建条件的方法, 方法的参数就是该类别的构造参数信息</i>
	 */
	private final static Map<Class<?>, Map<String, BeanDeclareMethod>> beanDeclaringMap = new ConcurrentHashMap<Class<?>, Map<String, BeanDeclareMethod>>();
	
	/**
	 * Tool活动池<br>
	 * {&ltaction字符串, ACTION方法类&gt}<br>
	 * <p>
	 * 线程安全<br>
	 * <i>初始化后永不变类</i>
	 */
	private final static Map<String, ActionMethod> actionMap = new ConcurrentHashMap<String, ActionMethod>();
	
	/**
	 * ACTION注解<br>
	 * 定义隶属于ACTION的实际处理方法<br>
	 * <p>
	 * 改注解标注的方法有以下特点：<br>
	 * 1.方法必须声明在继承于ACTION工具的子类中<br>
	 * 2.方法的参数按照位置顺序来指定(见下): <br>
	 * a.参数类别为HTTPSERVLETREQUEST, HTTPSERVLETRESPONSE, HTTPSESSION(即HTTPSERVLETREQUEST.GETSESSION()), <br>
	 * 则分别置为工具的HTTPSERVLETREQUEST, HTTPSERVLETRESPONSE, HTTPSESSION<br>
	 * b.参数前有@ToolParam: 按其作用域查找相应的全局或临时资源变量<br>
	 * 其它情况下为NULL
	 * 
	 */
	@Documented
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Action {
		
		/**
		 * 别名
		 */
		String[] aliases() default "";
		
		/**
		 * 本ACTION方法的结果集处理器
		 */
		Class<? extends ResultHandler<?>> resultHandler() default JsonResultHandler.class;
		
	}
	
	/**
	 * 产生实例请按下例<br>
	 * 
	 * <pre>
	 * &#064;BeanDeclare(forClass = XXXX.class, scope = BeanScope.GLOBAL, isEager = false, name = "")
	 * private XXXX getXXXXBean() throws Exception {
	 * 	return new ABC();
	 * }
	 * </pre>
	 * 
	 * @see #getBean
	 * 
	 */
	@Documented
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	protected @interface BeanDeclare {
		
		/**
		 * 使用该注解所标注的方法将返回该类别的实例
		 */
		Class<?> forClass();
		
		/**
		 * 实例作用域, 见 {@link BeanScope}
		 */
		BeanScope scope();
		
		/**
		 * 是否需要预先生产(GLOBAL在工具初始化时, TEMPORY在每次请求时) <i>默认为 FALSE</i>
		 */
		boolean isEager() default false;
		
		/**
		 * 名称 <i>默认为空, 即使用默认的BEAN名称</i>
		 */
		String name() default "";
	}
	
	/**
	 * Bean作用范围<br>
	 * 
	 */
	protected static enum BeanScope {
		/**
		 * 全局共享*
		 */
		GLOBAL,
		/**
		 * 请求内共享<br>
		 * <i>本次请求结束后会被清除</i>*
		 */
		TEMPORY,
		/**
		 * 单次对象
		 */
		ONCE
	}
	
	/**
	 * 为对应方法参数进行参数注入，将会按作用域从全局或临时资源池中获取值
	 * 
	 */
	@Documented
	@Target(ElementType.PARAMETER)
	@Retention(RetentionPolicy.RUNTIME)
	protected @interface ToolParam {
		
		/**
		 * 资源名称*
		 */
		String value();
		
		/**
		 * 资源作用域 <i>默认为 TEMPORY</i>
		 */
		BeanScope scope() default BeanScope.TEMPORY;
	}
	
	/**
	 * 执行方法<br>
	 * <p>
	 * 该方法处理如下逻辑 <br>
	 * 0.建立资源临时池, 并且始终保证该线程的资源一定会在后续的处理中释放<br>
	 * 1.{@link ActionTool#onInit}, 如果发现ACTION工具未被初始化<br>
	 * 2.{@link ActionTool#onBeforeAct(HttpServletRequest, HttpServletResponse, com.fy.toolhelper.tool.ActionTool.TemporyContext, String)}<br>
	 * 3.处理该请求并交由结果集处理器生成响应<br>
	 * 4.{@link ActionTool#onAfterAct(String, Object)}<br>
	 * <p>
	 * 步骤5与6为1-4中发生异常时的处理逻辑:<br>
	 * 5.{@link ActionTool#onCatchException(Throwable)}, 若异常信息对象派为空, 则抛出异常并不处理<br>
	 * 6.同步骤4, 对5中得到的异常信息对象进行处理
	 * 
	 * @see ActionTool#getRequest()
	 */
	public final void act(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The request is wrapped so action methods see multipart fields and fallback parameters
		// through getParameter.
		excuteAction(new ProxyHttpServletRequest(request), response);
	}
	
	public interface GlobalContext {
		
		public void putGlobal(String key, Object obj);
	}
	
	public interface TemporyContext {
		
		public void putTempory(String key, Object obj);
	}
	
	public interface ResultHandler<ST> {
		
		/**
		 * 处理业务流程返回的结果信息
		 * 
		 * @param request
		 *            响应对应的请求对象
		 * @param response
		 *            响应对象
		 * @param source
		 *            结果信息
		 * @return 处理后立即返回的对象
		 */
		public Object handle(HttpServletRequest request, HttpServletResponse response, ST source) throws Exception;
	}
	
	/**
	 * 数据库连接提供者<br>
	 * <b>本实例由所执行的ACTIONTOOL产生</b><br>
	 * 
	 */
	public interface ConnectionProvider {
		
		public Connection getConnection(ActionTool tool) throws Exception;
	}
	
	@Override
	public final Connection getConnection() throws TreException {
		try {
			// This returns the request's cached connection, or null if the provider gives none.
			// Without a bound context it ends in TreException.
			return getDBConnection(false);
		}
		catch (Exception e) {
			throw new TreException("获取数据库连接失败: ", e);
		}
	}
	
	/**
	 * 后台线程执行* <br>
	 * <br>
	 * 
	 * @param param
	 *            执行参数
	 */
	public void deamon(String param) throws Exception {
	}
	
	/**
	 * 构造ACTION工具<br>
	 * 若为第一次初始化, 分析构造ACTION方法动态池和BEAN声明动态池
	 */
	public ActionTool() {
		// The scan runs only while both static maps are empty. After the first instance of any
		// subclass fills them, every later instance of every subclass skips it. The check is made
		// outside the lock.
		if (!(actionMap.isEmpty() && beanDeclaringMap.isEmpty()))
			return;
		
		synchronized (actionMap) {
			try {
				
				// The default JSON handler is registered under the default bean name. This lets
				// getBean(JsonResultHandler.class) resolve even when the subclass declares no
				// handler.
				Method defaultResultHandlerBeanDeclareMethod = ActionTool.class
						.getDeclaredMethod("decareDefaultResultHandler");
				addBeanDeclareMethod(
						JsonResultHandler.class,
						null,
						new BeanDeclareMethod(defaultResultHandlerBeanDeclareMethod, defaultResultHandlerBeanDeclareMethod
								.getAnnotation(BeanDeclare.class)));
				
				Class<?> currentClass = this.getClass();
				// The walk goes from the concrete class up to, but not including, ActionTool.
				// Methods in intermediate superclasses are registered, but ActionTool's own
				// methods are not, apart from the default handler added above.
				while (!currentClass.equals(ActionTool.class)) {
					Method[] methods = currentClass.getDeclaredMethods();
					for (Method method : methods) {
						// This is needed so private action and bean-declaring methods can be
						// invoked reflectively.
						method.setAccessible(true);
						String methodName = method.getName();
						Action actionAnno = method.getAnnotation(Action.class);
						if (actionAnno != null) {
							String[] aliases = actionAnno.aliases();
							// Duplicates stop the scan by throwing, and the constructor fails.
							if (!addActionMethod(methodName, aliases, new ActionMethod(method, actionAnno))) {
								throw new IllegalArgumentException("出现同名的Action方法:" + methodName + "!");
							}
						}
						else {
							BeanDeclare beanDeclareAnno = method.getAnnotation(BeanDeclare.class);
							if (beanDeclareAnno != null) {
								Class<?> declareForClass = beanDeclareAnno.forClass();
								String name = beanDeclareAnno.name();
								if (!addBeanDeclareMethod(declareForClass, name, new BeanDeclareMethod(method, beanDeclareAnno))) {
									throw new IllegalArgumentException("重复的Bean声明方法: " + methodName + "!");
								}
							}
						}
					}
					currentClass = currentClass.getSuperclass();
				}
			}
			catch (Throwable e) {
				// A failure ends construction, and the maps are emptied so that no later instance
				// runs with only part of them.
				LOG.error("ACTION_TOOL初始化异常:", e);
				actionMap.clear();
				beanDeclaringMap.clear();
				throw new IllegalStateException("ACTION_TOOL初始化异常", e);
			}
		}
	}
	
	/**
	 * 得到当前线程所绑定的工具上下文
	 * 
	 * @return 当前ACTION工具
	 */
	public static ActionTool getCurrentContext() {
		// On a thread that never ran excuteAction and inherited no pool, there is no context: null.
		Map<Object, Object> pool = threadLocalPool.get();
		return pool == null ? null : (ActionTool) pool.get(TLP_KEY_TOOL);
	}
	
	/**
	 * 调用该方法的线程是否绑定工具上下文
	 */
	public static boolean hasToolContext() {
		return getCurrentContext() != null;
	}
	
	/**
	 * 调用<b>与初始化与每次请求将绑定的</b>全局信息<br>
	 * 
	 * @return 资源或NULL
	 * @see #onInit
	 * @see ActionTool.GlobalContext
	 */
	public static Object getGlobal(String key) {
		return globalPool.get(key);
	}
	
	/**
	 * 调用该方法的线程必须绑定了工具上下文 否则抛出异常<br>
	 * <p>
	 * 调用<b><i>该请求拥有的</i></b>临时资源<br>
	 * 
	 * @return 资源或NULL
	 * @see ActionTool.TemporyContext
	 */
	public static Object getTempory(String key) {
		return threadLocalPool.get().get(key);
	}
	
	/**
	 * 获取REQUEST上传的文件<br>
	 * 调用该方法的线程必须绑定了工具上下文 否则抛出异常<br>
	 * <p>
	 * 
	 * @param name
	 *            表单字段名称
	 * @return FileItem<br>
	 */
	public static FileItem getUploadFile(String name) {
		// A form field with the same name holds a String, and this returns null for it.
		Object result = getTempory(ProxyHttpServletRequest.getProxyParamName(name));
		if (result == null)
			return null;
		
		if (result instanceof FileItem)
			return (FileItem) result;
		
		return null;
	}
	
	/**
	 * 获取REQUEST上传的文件<br>
	 * 调用该方法的线程必须绑定了工具上下文 否则抛出异常<br>
	 * 
	 * @param name
	 *            表单字段名称
	 * @return FileItem<br>
	 */
	@SuppressWarnings("unchecked")
	public static List<FileItem> getUploadFiles(String name) {
		// This normalizes the single-FileItem and List shapes to a list, and returns an empty list
		// when nothing is stored.
		Object result = getTempory(ProxyHttpServletRequest.getProxyParamName(name));
		if (result == null)
			return Collections.emptyList();
		
		if (result instanceof FileItem)
			return Arrays.asList((FileItem) result);
		
		if (result instanceof List)
			return (List<FileItem>) result;
		
		return Collections.emptyList();
	}
	
	/**
	 * 调用<b>与每次请求将绑定的全局信息</b>为对应类别产生及其有限的实例产生实例<br>
	 * 实例池采用{&lt类类型,{&lt名称,实例&gt}&gt}来存储, <br>
	 * 为保证实例的唯一性, 这些动态池使用全局变量来配置, <br>
	 * 使用THREADLOCAL来隔离多线程调用产生的干扰<br>
	 * <p>
	 * 该方法的声明方式为 <code>
	 * <pre>
	 * &#064;BeanDeclare(forClass = XXXX.class, scope = BeanScope.GLOBAL, isEager = false, name = "")
	 * private XXXX getXXXXBean() throws Exception { return new ABC(); }
	 * </pre>
	 * </code><br>
	 * <p>
	 * 声明方法的参数将按顺序从资源中获取作为方法调用的参数<br>
	 * 
	 * @param clazz
	 *            实例类
	 * @return 产生的实例, 实例对象<b>可能</b>为NULL
	 * @see #getTempory
	 * @see #getGlobal
	 */
	public static <T> T getBean(Class<T> clazz) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		return getBean(clazz, BEAN_DEFAULT_NAME);
	}
	
	/**
	 * 调用<b>与每次请求将绑定的全局信息</b>为对应类别产生及其有限的实例产生实例<br>
	 * 实例池采用{&lt类类型,{&lt名称,实例&gt}&gt}来存储, <br>
	 * 为保证实例的唯一性, 这些动态池使用全局变量来配置, <br>
	 * 使用THREADLOCAL来隔离多线程调用产生的干扰<br>
	 * <p>
	 * 使用该方法的类必须在形如下列的方法中声明实例创建的条件 <code>
	 * <pre>
	 * &#064;BeanDeclare(forClass = XXXX.class, scope = BeanScope.GLOBAL, isEager = false, name = "")
	 * private XXXX getXXXXBean() throws Exception {
	 * 	return new ABC();
	 * }
	 * </pre>
	 * </code><br>
	 * <p>
	 * 
	 * @param clazz
	 *            实例类
	 * @param name
	 *            实例名称
	 * @return 产生的实例, 实例对象<b>可能</b>为NULL
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getBean(Class<T> clazz, String name) throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// A null or empty name returns null instead of throwing. The one-argument overload passes
		// the reserved key, which is what empty declared names are stored under.
		if (clazz == null || name == null || name.isEmpty())
			return null;
		
		Map<String, BeanDeclareMethod> beanDeclareMethodMap = beanDeclaringMap.get(clazz);
		if (beanDeclareMethodMap == null)
			throw new IllegalArgumentException("没有类型" + clazz.getName() + "对应的Bean声明");
		
		BeanDeclareMethod beanDeclareMethod = beanDeclareMethodMap.get(name);
		if (beanDeclareMethod == null)
			throw new IllegalArgumentException("没有类型" + clazz.getName() + "且名称为" + name + "对应的Bean声明");
		
		// GLOBAL and TEMPORY beans are cached by getBeanImpl. ONCE builds a new instance on every
		// call.
		return (T) getBeanImpl(beanDeclareMethod);
	}
	
	/**
	 * 获取REQUEST<br>
	 * 调用该方法的线程必须绑定了工具上下文 <b>否则抛出异常</b>
	 * 
	 * @return REQUEST
	 */
	public static HttpServletRequest getRequest() {
		return (HttpServletRequest) getTempory(TLP_KEY_REQUEST);
	}
	
	/**
	 * 取得一个数据库连接<br>
	 * 调用该方法的线程必须绑定了工具上下文 否则抛出异常<br>
	 * <p>
	 * 若连接为空抛出异常
	 * 
	 * @return 数据库连接
	 */
	public static Connection getDBConnection() throws Exception {
		return getDBConnection(true);
	}
	
	/**
	 * 取得一个数据库连接<br>
	 * 调用该方法的线程必须绑定了工具上下文 否则抛出异常<br>
	 * <p>
	 * 未提供连接提供者时, 将抛出异常
	 * 
	 * @return 数据库连接或者NULL
	 * @see #getDBConnection
	 */
	public static Connection getNullableDBConnection() throws Exception {
		return getDBConnection(false);
	}
	
	/**
	 * 开始一个事务处理<br>
	 * 调用该方法的线程必须绑定了工具上下文 否则抛出异常<br>
	 * <p>
	 * 通过{@link #getDBConnection}获取连接, 若连接为空则抛出异常 <br>
	 * 即connection.setAutoCommit(false)
	 * <p>
	 * 本方法绝对等同于<pre>getDBConnection().setAutocommit(false)</pre>
	 */
	public static void startTransaction() throws Exception {
		ActionTool tool = getCurrentContext();
		if (tool == null)
			throw new IllegalAccessException("未绑定工具上下文!");
		Connection conn = getDBConnection();
		// Autocommit is switched off only when it is on, so repeated calls are harmless. A null
		// connection has already thrown inside getDBConnection.
		if (conn.getAutoCommit())
			conn.setAutoCommit(false);
	}
	
	/**
	 * 提交一个事务处理<br>
	 * 调用该方法的线程必须绑定了工具上下文 否则抛出异常<br>
	 * <p>
	 * 查找本次请求已获取的连接, <b>若连接不存在</b>则忽略, <br>
	 * 若存在且处于非自动提交状态则执行connection.commit()并恢复自动提交
	 * 
	 * @return 操作过的Connection对象或为NULL
	 */
	public static Connection commitTransactionIfNeed() throws Exception {
		ActionTool tool = getCurrentContext();
		if (tool == null)
			throw new IllegalAccessException("未绑定工具上下文!");
		
		// The cached connection is read directly, so committing never opens a new connection.
		Connection conn = (Connection) threadLocalPool.get().get(TLP_KEY_DB_CONN);
		if (conn == null)
			return null;
		
		if (!conn.getAutoCommit()) {
			conn.commit();
			// Autocommit is restored so the connection handed to onHandleConnectionWhenExit is
			// back in its default mode.
			conn.setAutoCommit(true);
		}
		return conn;
	}
	
	/**
	 * 回滚一个事务处理<br>
	 * 调用该方法的线程必须绑定了工具上下文 否则抛出异常<br>
	 * <p>
	 * 查找本次请求已获取的连接, <b>若连接不存在</b>则忽略, <br>
	 * 若存在且处于非自动提交状态则执行connection.rollback()并恢复自动提交
	 * 
	 * @return 操作过的Connection对象或为NULL
	 */
	public static Connection rollBackTransactionIfUsed() throws Exception {
		ActionTool tool = getCurrentContext();
		if (tool == null)
			throw new IllegalAccessException("未绑定工具上下文!");
		
		Connection conn = (Connection) threadLocalPool.get().get(TLP_KEY_DB_CONN);
		if (conn == null)
			return null;
		
		if (!conn.getAutoCommit()) {
			conn.rollback();
			conn.setAutoCommit(true);
		}
		return conn;
	}
	
	/**
	 * 打印日志<br>
	 * 
	 * @param msg
	 *            日志内容
	 * @throws IllegalAccessException
	 *             未绑定工具上下文时会抛出异常
	 */
	public static void log(String msg) throws Exception {
		ActionTool tool = getCurrentContext();
		if (tool == null)
			throw new IllegalAccessException("未绑定工具上下文!");
		tool.logImpl(msg);
	}
	
	/**
	 * 打印错误日志<br>
	 * 
	 * @param logTitle
	 *            日志标题
	 * @param throwable
	 *            异常
	 * @throws IllegalAccessException
	 *             未绑定工具上下文时会抛出异常
	 */
	public static void logError(String logTitle, Throwable throwable) throws Exception {
		ActionTool tool = getCurrentContext();
		if (tool == null)
			throw new IllegalAccessException("未绑定工具上下文!");
		tool.logErrorImpl(logTitle, throwable);
	}
	
	/**
	 * 执行另一个工具<br>
	 * 
	 * @param toolID
	 *            工具ID
	 * @param toolVersionID
	 *            工具版本ID或者NULL
	 * @param param
	 *            调用的ACTION
	 * @param method
	 *            请求方法
	 * @param requestEntity
	 *            请求实体
	 * @param responseType
	 *            响应体(String或实体类型)
	 * @param queryParam
	 *            请求参数
	 * @return T 响应体， 一般String类型或实体类
	 * @throws IllegalAccessException
	 *             调用者必须为工具
	 */
	public static <T> T runToolStatic(Long toolID, Long toolVersionID, String param, HttpMethod method,
			HttpEntity<?> requestEntity, Class<T> responseType, Map<String, Object> queryParam) throws Exception {
		ActionTool tool = getCurrentContext();
		
		if (tool == null)
			throw new IllegalAccessException("未绑定工具上下文!");
		
		return (T) tool.runTool(toolID, toolVersionID, param, method, requestEntity, responseType, queryParam);
	}
	
	/**
	 * 执行另一个工具<br>
	 * 
	 * @param anotherName
	 *            工具英文名或者NULL
	 * @param toolVersionID
	 *            工具版本ID或者NULL
	 * @param param
	 *            调用的ACTION
	 * @param method
	 *            请求方法
	 * @param requestEntity
	 *            请求实体
	 * @param responseType
	 *            响应体(String或实体类型)
	 * @param queryParam
	 *            请求参数
	 * @return T
	 * @throws IllegalAccessException
	 *             调用者必须为工具
	 */
	public static <T> T runToolStatic(String anotherName, Long toolVersionID, String param, HttpMethod method,
			HttpEntity<?> requestEntity, Class<T> responseType, Map<String, Object> queryParam) throws Exception {
		ActionTool tool = getCurrentContext();
		
		if (tool == null)
			throw new IllegalAccessException("未绑定工具上下文!");
		
		return (T) tool.runTool(anotherName, toolVersionID, param, method, requestEntity, responseType, queryParam);
	}
	
	/**
	 * 工具初始化<br>
	 * 在工具尚未初始化成功时, 于处理请求前被调用
	 * 
	 * @param context
	 *            全局资源存放上下文
	 * @param config
	 *            该工具的配置信息或为NULL
	 * @return 是否初始化成功
	 * @see #getGlobal
	 */
	protected abstract boolean onInit(ActionTool.GlobalContext context, String config) throws Exception;
	
	/**
	 * 执行前一个方法的具体执行过程<br>
	 * 
	 * @param request
	 *            请求对象
	 * @param response
	 *            响应对象
	 * @param context
	 *            资源存放上下文
	 * @param initParam
	 *            工具运行参数
	 * @return 需要执行的具体action字符串
	 */
	protected abstract String onBeforeAct(HttpServletRequest request, HttpServletResponse response,
			ActionTool.TemporyContext context, String initParam) throws Exception;
	
	/**
	 * 执行方法体出现异常时的执行过程<br>
	 * 
	 * @param throwable
	 *            异常
	 * @return 出现异常后如要进一步处理, 请返回可以Json化的实例对象, 返回NULL时将直接抛出异常
	 */
	protected abstract Object onCatchException(Throwable throwable) throws Exception;
	
	/**
	 * 执行完一个方法之后的具体执行过程<br>
	 * <p>
	 * 即一个请求发起过后的总的过程将按以下顺序执行： <br>
	 * 1.onBeforeAct(初始化或装载资源) <br>
	 * 2.具体的业务过程(不在回调过程中) <br>
	 * 3.onAfterAct<br>
	 * <i>上述1-3过程中引发的任何异常将引发后续异常处理过程</i>
	 * 
	 * @param activeName
	 *            调用的ACTION名字或者是NULL
	 * @param result
	 *            函数返回结果或者异常处理函数的返回结果或者是NULL
	 */
	protected abstract void onAfterAct(String activeName, Object result) throws Exception;
	
	/**
	 * 数据库连接提供者<br>
	 * 
	 * 在本次请求首次获取数据库连接时被调用*
	 */
	protected ConnectionProvider onProvideConnecitonProvider() throws Exception {
		return defaultConnectionProvider;
	}
	
	/**
	 * 结果集处理器<br>
	 * 
	 * 当 执行{@link #act} 抛出异常且{@link #onCatchException}返回非空时被调用*
	 */
	protected ResultHandler<Object> onProvideExceptionResultHandler() throws Exception {
		// Exception results always go through the default JSON handler, whatever resultHandler the
		// action declares.
		return getBean(JsonResultHandler.class);
	}
	
	/**
	 * 执行工具时提供后备参数<br>
	 * 
	 * 当请求参数与临时代理池中都没有对应参数时被调用。
	 */
	protected Map<String, Object> onProvideRunToolParamMap() {
		return null;
	}
	
	/**
	 * 将执行完成的Connection返回给调用方<br>
	 * 
	 * 请求结束时, 若本次请求使用过连接则被调用。
	 */
	protected void onHandleConnectionWhenExit(Connection connection) throws Exception {
	}
	
	protected static class JsonResultHandler implements ResultHandler<Object> {
		
		public static final String GLB_JSON_SERIALIZER_FEATURES = "GLB_JSON_SERIALIZER_FEATURE";
		
		@Override
		public Object handle(HttpServletRequest request, HttpServletResponse response, Object source) throws Exception {
			
			// A null source writes nothing and leaves the response untouched.
			if (source == null || response == null)
				return source;
			
			String resultJson = JSONObject.toJSONString(source, getSerializerFeatures());
			
			response.setContentType("text/json; charset=utf-8");
			response.setCharacterEncoding("utf-8");
			
			// The length is counted in UTF-8 bytes, not characters. For example, "中" is 1 char but
			// 3 bytes, so using resultJson.length() would truncate the body.
			response.setContentLength(resultJson.getBytes(StandardCharsets.UTF_8).length);
			PrintWriter pw = null;
			
			try {
				pw = response.getWriter();
				pw.write(resultJson);
				pw.flush();
			}
			finally {
				if (pw != null)
					pw.close();
			}
			return source;
		}
		
		private SerializerFeature[] getSerializerFeatures() {
			// The global value may be a single feature or an array. Anything else falls back to
			// the defaults.
			Object features = ActionTool.getGlobal(GLB_JSON_SERIALIZER_FEATURES);
			if (features == null)
				return DEFAULT_FEATURES;
			if (features instanceof SerializerFeature) {
				return new SerializerFeature[] { (SerializerFeature) features };
			}
			if (features instanceof SerializerFeature[]) {
				return (SerializerFeature[]) features;
			}
			return DEFAULT_FEATURES;
		}
		
		private static final SerializerFeature[] DEFAULT_FEATURES =
		// 将java.util.Date转为字符串
			{ SerializerFeature.WriteDateUseDateFormat,
			// 禁用对象循环引用
					SerializerFeature.DisableCircularReferenceDetect,
					// List字段如果为null，输出为[],而非null
					SerializerFeature.WriteNullListAsEmpty,
					// 对于为null的值,也序列化字段信息
					SerializerFeature.WriteMapNullValue,
					// MAP键值为字符串
					SerializerFeature.WriteNonStringKeyAsString };
	}
	
	private boolean addActionMethod(String actionName, String[] actionAliases, ActionMethod actionMethod) {
		// A duplicate method name returns false, and the caller throws with that name. A duplicate
		// alias throws here directly. The primary name is stored before the aliases are checked,
		// so it stays registered if an alias clashes.
		if (actionMap.containsKey(actionName)) {
			return false;
		}
		else {
			actionMap.put(actionName, actionMethod);
		}
		
		if (actionAliases.length > 0) {
			for (String actionAlias : actionAliases) {
				// Blank aliases are skipped. This also covers the annotation's default of a single
				// "".
				if (!actionAlias.trim().isEmpty()) {
					if (actionMap.containsKey(actionAlias)) {
						throw new IllegalArgumentException("出现同名的Action方法别名:" + actionAlias + "!");
					}
					else {
						actionMap.put(actionAlias, actionMethod);
					}
				}
			}
		}
		
		return true;
	}
	
	private boolean addBeanDeclareMethod(Class<?> declareForClass, String name, BeanDeclareMethod beanDeclareMethod) {
		// The inner HashMap is written only inside the constructor's lock.
		Map<String, BeanDeclareMethod> beanDeclareMethodMap = beanDeclaringMap.get(declareForClass);
		if (beanDeclareMethodMap == null) {
			beanDeclareMethodMap = new HashMap<String, ActionTool.BeanDeclareMethod>();
			beanDeclaringMap.put(declareForClass, beanDeclareMethodMap);
		}
		
		// An empty name maps to the reserved default key, the same key getBeanImpl uses.
		if (name == null || name.isEmpty()) {
			name = BEAN_DEFAULT_NAME;
		}
		
		if (beanDeclareMethodMap.containsKey(name)) {
			return false;
		}
		else {
			beanDeclareMethodMap.put(name, beanDeclareMethod);
		}
		
		return true;
		
	}
	
	/**
	 * 执行一个ACTION请求<br>
	 * 
	 * @return 结果集处理器处理后的结果
	 */
	private Object excuteAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A fresh map is created for every request. It replaces any map inherited from a parent
		// thread or left over, so values from an earlier request are never seen.
		threadLocalPool.set(new HashMap<Object, Object>());
		
		// The tool must be bound first because getCurrentContext, and everything that depends on
		// it, reads this key.
		temporyContext.putTempory(TLP_KEY_TOOL, this);
		temporyContext.putTempory(TLP_KEY_REQUEST, request);
		temporyContext.putTempory(TLP_KEY_RESPONSE, response);
		
		String toolAction = null;
		
		try {
			
			// 首先避免重复初始化工作区
			synchronized (ActionTool.class) {
				if (!hasInit) {
					hasInit = onInit(globalContext, getToolConfig());
					initEagerBeans(BeanScope.GLOBAL);
				}
			}
			
			// 首先处理文件上传请求
			handleFileUploadTypeRequest(request);
			
			// 获得实际需要调用的ACTION
			toolAction = onBeforeAct(request, response, temporyContext, getRunToolParam());
			// 工具未执行action
			if (toolAction == null)
				throw new IllegalArgumentException("未指定ACTION");
			
			ActionMethod actionMethod = actionMap.get(toolAction);
			if (actionMethod == null)
				throw new IllegalArgumentException("ACTION名称为" + toolAction + "的方法不存在");
			// 对于EAGER的临时资源进行初始化
			initEagerBeans(BeanScope.TEMPORY);
			// 实际调用执行过程方法
			Object result = actionMethod.method.invoke(this, arrangeMethodArgs(actionMethod.method));
			// This runs before the result handler writes the response, so it sees the raw return
			// value.
			onAfterAct(toolAction, result);
			
			// 调用结果集处理器
			Class<? extends ResultHandler<?>> resultHandlerClass = actionMethod.annotation.resultHandler();
			@SuppressWarnings("unchecked")
			ResultHandler<Object> resultHandler = (ResultHandler<Object>) getBean(resultHandlerClass);
			// 写出响应前提交事务, 提交失败时按异常处理
			commitTransactionIfNeed();
			return resultHandler.handle(request, response, result);
			
		}
		// 调用过程抛出异常
		catch (Throwable e) {
			
			Throwable cause = e;
			// 若是方法调用引发的异常, 使用原始异常
			if (cause instanceof InvocationTargetException) {
				// The reflection wrapper is removed so onCatchException receives the action's own
				// exception.
				cause = ((InvocationTargetException) cause).getTargetException();
			}
			// 将当前事务都进行回滚并交还
			Connection conn = rollBackTransactionIfUsed();
			if (conn != null) {
				// 已交还的连接不再由finally提交和交还
				threadLocalPool.get().remove(TLP_KEY_DB_CONN);
				onHandleConnectionWhenExit(conn);
			}
			Object result = onCatchException(cause);
			// 若为真正的业务逻辑错误
			if (result != null) {
				// toolAction is still null if the failure happened before onBeforeAct returned. If
				// onAfterAct itself threw, it is called here a second time.
				onAfterAct(toolAction, result);
				ResultHandler<Object> resultHandler = onProvideExceptionResultHandler();
				return resultHandler.handle(request, response, result);
			}
			else {
				// 不属于业务逻辑错误
				if (cause instanceof Exception)
					throw (Exception) cause;
				else
					throw new Exception(cause);
			}
		}
		finally {
			try {
				// 提交其后(如异常处理中)仍未提交的事务, 并交还本次请求的连接
				Connection conn = commitTransactionIfNeed();
				if (conn != null)
					onHandleConnectionWhenExit(conn);
			}
			finally {
				// 无论任何情况, 都应当释放资源池
				releaseTempory();
			}
		}
	}
	
	/**
	 * 对文件上传请求进行预处理<br>
	 * 
	 * @param request
	 *            请求对象
	 * @throws Exception
	 *             可能发生的异常
	 */
	private void handleFileUploadTypeRequest(HttpServletRequest request) throws Exception {
		
		if (!ServletFileUpload.isMultipartContent(request))
			return;
		
		String encoding = "UTF-8";
		// 1.创建磁盘工厂
		
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Parts larger than 120 bytes are written to temporary files in java.io.tmpdir instead of
		// being kept in memory.
		factory.setSizeThreshold(120);// 120个字节
		factory.setRepository(tmpDir);// 指定需要保存临时文件的目录
		// 2.创建负责解析的文件上传核心对象ServletFileUpload
		ServletFileUpload sfu = new ServletFileUpload(factory);
		sfu.setHeaderEncoding(encoding);
		// 3.具体解析// 3.1获取所有的表单组件项
		List<FileItem> items = sfu.parseRequest(request);
		
		Map<String, List<FileItem>> formatting = new HashMap<String, List<FileItem>>();
		
		for (FileItem item : items) {
			if (item.isFormField()) {
				// Form fields are stored decoded as UTF-8 under the prefixed name. If two fields
				// share a name, the last one wins.
				temporyContext.putTempory(ProxyHttpServletRequest.getProxyParamName(item.getFieldName()),
						item.getString(encoding));
			}
			else {
				String fileKey = ProxyHttpServletRequest.getProxyParamName(item.getFieldName());
				List<FileItem> sameKeyFiles = formatting.get(fileKey);
				if (sameKeyFiles == null)
					formatting.put(fileKey, new ArrayList<FileItem>(items.size()));
				formatting.get(fileKey).add(item);
			}
		}
		for (Map.Entry<String, List<FileItem>> entry : formatting.entrySet()) {
			// One file is stored as the FileItem itself, and several are stored as a List.
			// getUploadFile and getUploadFiles rely on this shape.
			temporyContext.putTempory(entry.getKey(), entry.getValue().size() == 1 ? entry.getValue().get(0) : entry
					.getValue());
		}
	}
	
	/**
	 * 安排调用参数<br>
	 * 
	 * @param method
	 *            请求的方法
	 * @return 安排好的参数数组
	 */
	private Object[] arrangeMethodArgs(Method method) {
		Type[] paramTypes = method.getGenericParameterTypes();
		Annotation[][] paramAnnotations = method.getParameterAnnotations();
		Object[] args = new Object[paramTypes.length];
		
		for (int i = 0; i < paramTypes.length; i++) {
			// 提取参数类型
			Class<?> paramTypeClass = null;
			// For type variables, wildcards and generic arrays, the argument is left null.
			if (paramTypes[i] instanceof Class<?>) {
				paramTypeClass = (Class<?>) paramTypes[i];
			}
			else if (paramTypes[i] instanceof ParameterizedType) {
				Type rawType = ((ParameterizedType) paramTypes[i]).getRawType();
				if (rawType instanceof Class<?>)
					paramTypeClass = (Class<?>) rawType;
				else
					continue;
			}
			else {
				continue;
			}
			
			// 预置参数
			if (HttpServletRequest.class.isAssignableFrom(paramTypeClass)) {
				args[i] = getRequest();
			}
			else if (HttpServletResponse.class.isAssignableFrom(paramTypeClass)) {
				args[i] = getResponse();
			}
			else if (HttpSession.class.isAssignableFrom(paramTypeClass)) {
				args[i] = getRequest().getSession();
			}
			else {
				// 注入参数
				if (paramAnnotations[i].length == 1 && paramAnnotations[i][0] instanceof ToolParam) {
					ToolParam toolParamAnno = (ToolParam) paramAnnotations[i][0];
					BeanScope beanScope = toolParamAnno.scope();
					String paramName = toolParamAnno.value();
					switch (beanScope) {
						case GLOBAL:
							args[i] = getGlobal(paramName);
							break;
						case TEMPORY:
							args[i] = getTempory(paramName);
							break;
						// 不支持单次Bean
						default:
							args[i] = null;
							break;
					}
				}
				else {
					args[i] = null;
				}
			}
		}
		
		return args;
	}
	
	/**
	 * 初始化EAGER属性BEAN<br>
	 * 
	 * @param scope
	 *            需要初始化的作用域
	 */
	private void initEagerBeans(BeanScope scope) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		for (Map<String, BeanDeclareMethod> beanDeclareMethodMap : beanDeclaringMap.values()) {
			for (BeanDeclareMethod beanDeclareMethod : beanDeclareMethodMap.values()) {
				BeanScope beanScope = beanDeclareMethod.annotation.scope();
				if (scope.equals(beanScope) && beanDeclareMethod.annotation.isEager()) {
					getBeanImpl(beanDeclareMethod);
				}
			}
		}
	}
	
	/**
	 * 具体的BEAN创建过程
	 */
	@SuppressWarnings("unchecked")
	private static synchronized <T> T getBeanImpl(BeanDeclareMethod beanDeclareMethod) throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// 获取类型
		Class<?> clazz = beanDeclareMethod.annotation.forClass();
		// 获取名字
		String name = beanDeclareMethod.annotation.name();
		if (name.isEmpty())
			name = BEAN_DEFAULT_NAME;
		
		// 从资源池中取出对应的资源存放池
		Map<Object, Object> cacheMap = null;
		switch (beanDeclareMethod.annotation.scope()) {
			case GLOBAL:
				cacheMap = globalPool;
				break;
			case TEMPORY:
				// TEMPORY beans are cached in the request map keyed by the Class object, so they
				// cannot clash with the String keys stored there.
				cacheMap = threadLocalPool.get();
				break;
			default:
				break;
		}
		T bean = null;
		
		Map<String, Object> beanMap = null;
		// 若可以进行缓存
		if (cacheMap != null) {
			// 从资源池中取出对应的类型相同的Bean池
			beanMap = (Map<String, Object>) cacheMap.get(clazz);
			// 没有该类型的Bean池则新建
			if (beanMap == null) {
				beanMap = new HashMap<String, Object>();
				cacheMap.put(clazz, beanMap);
			}
			
			// 从Bean池获送指定名字的Bean
			bean = (T) beanMap.get(name);
			if (bean != null) {
				return bean;
			}
		}
		// The declaring method is invoked on the current thread's tool, so getBean needs a bound
		// context.
		ActionTool tool = getCurrentContext();
		// 按照定义构造Bean
		bean = (T) beanDeclareMethod.method.invoke(tool, tool.arrangeMethodArgs(beanDeclareMethod.method));
		// A declaring method that returns null is rejected. getBean can return null only through
		// its early argument check.
		if (bean == null)
			throw new RuntimeException("Bean声明方法没有产生有效的Bean实例");
		
		if (beanMap != null) {
			beanMap.put(name, bean);
		}
		LOG.debug("产生了Bean[CLASS:" + clazz.getName() + ", NAME:" + name + "]的实例");
		return bean;
	}
	
	/**
	 * 获取RESPONSE<br>
	 * 调用该方法的线程必须绑定了工具上下文 <b>否则抛出异常</b>
	 * 
	 * @return RESPONSE
	 */
	private static HttpServletResponse getResponse() {
		return (HttpServletResponse) getTempory(TLP_KEY_RESPONSE);
	}
	
	private Connection getConnectionImpl() throws Exception {
		// super is required here because this class overrides getConnection() to go through
		// getDBConnection(false). Calling this.getConnection() would ask the provider again, and
		// the default provider would land back here, so it would recurse.
		return super.getConnection();
	}
	
	private static Connection getDBConnection(boolean isThrowsExceptionIfNull) throws Exception {
		ActionTool tool = getCurrentContext();
		if (tool == null)
			throw new IllegalAccessException("未绑定工具上下文!");
		
		// Each request uses at most one connection, cached under TLP_KEY_DB_CONN.
		Connection oldConn = (Connection) threadLocalPool.get().get(TLP_KEY_DB_CONN);
		if (oldConn != null)
			return oldConn;
		
		ConnectionProvider connProvider = tool.onProvideConnecitonProvider();
		if (connProvider == null)
			throw new IllegalArgumentException("未提供数据库连接提供者!");
		
		Connection conn = connProvider.getConnection(tool);
		if (isThrowsExceptionIfNull && conn == null)
			throw new IllegalArgumentException("无法获取数据库连接!");
		
		// A null connection from the nullable path is cached as null, so the next call asks the
		// provider again.
		temporyContext.putTempory(TLP_KEY_DB_CONN, conn);
		
		return conn;
	}
	
	/**
	 * 将线程中保存的资源释放<br>
	 * <p>
	 * 1.清空资源表<br>
	 * 2.从资源池线程内资源存放区清除资源表<br>
	 */
	private void releaseTempory() {
		Map<Object, Object> temporyMap = threadLocalPool.get();
		if (temporyMap != null) {
			temporyMap.clear();
			threadLocalPool.remove();
		}
	}
	
	/**
	 * 真实的执行日志方法<br>
	 * 
	 */
	private void logImpl(String msg) {
		LOG.info(msg);
	}
	
	/**
	 * 真实的执行日志方法<br>
	 * 
	 */
	private void logErrorImpl(String logTitle, Throwable throwable) {
		LOG.error(logTitle, throwable);
	}
	
	private static class ActionMethod {
		
		/**
		 * Action方法*
		 */
		private final Method method;
		
		/**
		 * Action方法注解*
		 */
		private final Action annotation;
		
		public ActionMethod(Method method, Action action) {
			this.method = method;
			this.annotation = action;
		}
		
	}
	
	private static class BeanDeclareMethod {
		
		/**
		 * Bean方法*
		 */
		private final Method method;
		
		/**
		 * Bean方法注解*
		 */
		private final BeanDeclare annotation;
		
		public BeanDeclareMethod(Method method, BeanDeclare beanDeclare) {
			this.method = method;
			this.annotation = beanDeclare;
		}
		
	}
	
	private static final GlobalContext globalContext = new GlobalContext() {
		
		@Override
		public void putGlobal(String key, Object obj) {
			globalPool.put(key, obj);
		}
	};
	
	private static final TemporyContext temporyContext = new TemporyContext() {
		
		@Override
		public void putTempory(String key, Object obj) {
			threadLocalPool.get().put(key, obj);
		}
	};
	
	/**
	 * 默认的连接提供者*
	 */
	private static final ConnectionProvider defaultConnectionProvider = new ConnectionProvider() {
		
		@Override
		public Connection getConnection(ActionTool tool) throws Exception {
			return tool.getConnectionImpl();
		}
	};
	
	/**
	 * This flag is static, so it is shared by every subclass.
	 */
	private static volatile boolean hasInit;
	
	/**
	 * The constructor registers this method explicitly, because the scan never reaches ActionTool.
	 * Its GLOBAL scope means one handler instance is shared.
	 */
	@BeanDeclare(forClass = JsonResultHandler.class, scope = BeanScope.GLOBAL)
	private JsonResultHandler decareDefaultResultHandler() {
		return new JsonResultHandler();
	}
	
}
