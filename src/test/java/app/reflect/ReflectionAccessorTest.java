package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Test;

/** ReflectionAccessor opens a private field of another class. */
public class ReflectionAccessorTest {

    @Test
    public void makesAPrivateFieldAccessible() throws Exception {
        Field field = SecretHolder.class.getDeclaredField("secret");
        SecretHolder holder = new SecretHolder();
        try {
            field.get(holder);
            fail("a private field of another class must not be readable before");
        } catch (IllegalAccessException expected) {
            // not accessible yet
        }

        ReflectionAccessor.INSTANCE.makeAccessible(field);

        assertEquals("hidden", field.get(holder));
    }
}

class SecretHolder {
    private final String secret = "hidden";
}
