package im.happening.android;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppWebView$ReflectXS
{
	Object root;
	String[] paths;

	Object target;
	AccessibleObject member;
	String firstPath;

	public AppWebView$ReflectXS(Object root, String... paths)
	{
		this.root = root;
		this.paths = paths;
		bind();
	}

	public Object invokeMember(Object... args)
	{
		try
		{
			return ((Method)member).invoke(target, args);
		}
		catch (Exception e)
		{
			AppLog.logError("unable to invoke(" + Arrays.toString(args) + ") on " + toString(), e);
			return null;
		}
	}

	public boolean isBound()
	{
		return target != null && member != null;
	}

	public Object getMemberValue()
	{
		try
		{
			return ((Field)member).get(target);
		}
		catch (Exception e)
		{
			AppLog.logError("unable to get() on " + toString(), e);
			return null;
		}
	}

	public void bind()
	{
		target = null;
		member = null;
		for (int i = 0; i < paths.length; i++)
		{
			String path = paths[i];
			Object object = root;
			String[] names = path.split("/");
			for (int y = 0; y < names.length && object != null; y++)
			{
				boolean isLast = y == names.length - 1;
				String name = names[y];
				boolean isMethod = false;

				// See if this name has a method signature. It's that bit in () if so, comma separated class names
				Class<?>[] types = new Class[0];
				{
					int openAt = name.indexOf('(');
					int closeAt = name.indexOf(')');
					if (openAt > 0 && closeAt > openAt)
					{
						isMethod = true;
						String typeList = name.substring(openAt + 1, closeAt).trim();
						name = name.substring(0, openAt);
						if (typeList.length() > 0)
						{
							String[] typeNames = typeList.split(",");
							types = new Class[typeNames.length];
							try
							{
								for (int x = 0; x < typeNames.length; x++)
								{
									String typeName = typeNames[x].trim();
									Class<?> type = primitiveTypes.get(typeName);
									if (type != null)
									{
										types[x] = type;
									}
									else
									{
										types[x] = Class.forName(typeName);
									}
								}
							}
							catch (Exception e)
							{
								throw new RuntimeException(e);
							}
						}
					}
				}

				// Look up the jvm member, maybe finding it in a parent class.
				Class<?> klass = object.getClass();
				AccessibleObject found = null;
				while (klass != null && found == null)
				{
					try
					{
						found = isMethod ? klass.getDeclaredMethod(name, types) : klass.getDeclaredField(name);
						found.setAccessible(true);
					}
					catch (NoSuchFieldException e)
					{
						// silence
					}
					catch (NoSuchMethodException e)
					{
						// more silence
					}
					klass = klass.getSuperclass();
				}

				// Three options now
				// 1. Didnt find anything; try the next path
				// 2. Found the last method or field; bound
				// 3. Found an intermediate method or field; descend into its value
				if (found == null)
				{
					break;
				}
				if (isLast)
				{
					member = found;
					target = object;
					firstPath = path;
					return;
				}
				try
				{
					// If this is a method then invoke it, else grab the field value.
					object = isMethod ? ((Method)found).invoke(object) : ((Field)found).get(object);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Override
	public String toString()
	{
		if (!isBound())
		{
			return "[ReflectXS/not-found, first-path=" + paths[0] + "]";
		}
		else
		{
			return "[ReflectXS/" + target.getClass().getSimpleName() + "." + (member instanceof Field ? ((Field)member).getName() : ((Method)member).getName()) + "]";
		}
	}

	private static Map<String,Class<?>> primitiveTypes = new HashMap<String,Class<?>>();

	static
	{
		primitiveTypes.put("boolean", Boolean.TYPE);
		primitiveTypes.put("byte", Byte.TYPE);
		primitiveTypes.put("short", Short.TYPE);
		primitiveTypes.put("char", Character.TYPE);
		primitiveTypes.put("int", Integer.TYPE);
		primitiveTypes.put("long", Long.TYPE);
		primitiveTypes.put("float", Float.TYPE);
		primitiveTypes.put("double", Double.TYPE);
		primitiveTypes.put("boolean[]", (new boolean[0]).getClass());
		primitiveTypes.put("byte[]", (new byte[0]).getClass());
		primitiveTypes.put("short[]", (new short[0]).getClass());
		primitiveTypes.put("char[]", (new char[0]).getClass());
		primitiveTypes.put("int[]", (new int[0]).getClass());
		primitiveTypes.put("long[]", (new long[0]).getClass());
		primitiveTypes.put("float[]", (new float[0]).getClass());
		primitiveTypes.put("double[]", (new double[0]).getClass());
	}
}
