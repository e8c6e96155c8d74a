import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Loaded through the MIDlet class loader, so it sees the running game's classes. args is
 * {"get", path}, {"set", path, value} or {"call", path or object, method, arguments...}; a path is
 * a class name followed by fields and [index] parts, such as "GameCanvas.currentScene.player.posX".
 * Each method may be called at most 15 times a launch: past that the JDK would generate an
 * accessor class inside the MIDlet loader, which cannot load it.
 */
public final class GameProbe implements Callable<Object> {
    public Object[] args;

    public Object call() throws Exception {
        if (args[0].equals("call")) {
            Object target = args[1] instanceof String ? resolve((String) args[1], null) : args[1];
            // A Class target means a static method, invoked below with a null receiver.
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            for (Method method : type.getDeclaredMethods()) {
                // Matches by name and argument count only; the first declared method that fits is
                // called.
                if (method.getName().equals(args[2]) && method.getParameterTypes().length == args.length - 3) {
                    // Lets tests reach private members of the game.
                    method.setAccessible(true);
                    Object[] values = new Object[args.length - 3];
                    for (int i = 0; i < values.length; ++i) {
                        values[i] = convert(args[i + 3], method.getParameterTypes()[i]);
                    }
                    return method.invoke(target instanceof Class ? null : target, values);
                }
            }
            throw new NoSuchMethodException((String) args[2]);
        }
        // Handing args over only for set tells resolve to write the last part instead of reading
        // it.
        return resolve((String) args[1], args[0].equals("set") ? args : null);
    }

    private Object resolve(String path, Object[] set) throws Exception {
        String[] parts = path.split("\\.");
        // The first part is always a class name, loaded here so it is the game's class.
        Object value = getClass().getClassLoader().loadClass(parts[0]);
        for (int p = 1; p < parts.length; ++p) {
            String[] pieces = parts[p].split("\\[");
            boolean last = p == parts.length - 1;
            // length ends the path and returns the array's length, whatever parts follow it.
            if (pieces[0].equals("length")) {
                return Array.getLength(value);
            }
            Field field = fieldOf(value, pieces[0]);
            // A null owner reads or writes a static field.
            Object owner = value instanceof Class ? null : value;
            if (last && pieces.length == 1 && set != null) {
                field.set(owner, convert(set[2], field.getType()));
                return null;
            }
            value = field.get(owner);
            for (int i = 1; i < pieces.length; ++i) {
                // Each piece still ends in "]", cut off before parsing, so "2]" gives 2.
                int index = Integer.parseInt(pieces[i].substring(0, pieces[i].length() - 1));
                if (last && i == pieces.length - 1 && set != null) {
                    // Converted to the element type so an Integer can be stored into a byte or
                    // short array.
                    Array.set(value, index, convert(set[2], value.getClass().getComponentType()));
                    return null;
                }
                value = Array.get(value, index);
            }
        }
        return value;
    }

    private static Field fieldOf(Object owner, String name) throws NoSuchFieldException {
        // Walks up the superclasses so inherited fields are found too.
        for (Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Reflection will not narrow a boxed Integer, so 12 for a byte field becomes a Byte here;
     * values of other types pass through.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == byte.class) {
                return number.byteValue();
            } else if (type == short.class) {
                return number.shortValue();
            } else if (type == int.class) {
                return number.intValue();
            }
        }
        return value;
    }
}
