package app.reflect;

import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;

public abstract class ReflectionAccessor
{

    /**
     * Assigned exactly once by the static initializer, so it is non-null once the class is loaded.
     */
    public static final ReflectionAccessor INSTANCE;

    public abstract void makeAccessible(AccessibleObject accessibleobject);

    // Picks the accessor that matches the running Java version.
    static 
    {
        if(JavaVersion.getMajorJavaVersion() < 9)
            INSTANCE = new PreJava9ReflectionAccessor();
        else
            INSTANCE = new Java9ReflectionAccessor();
    }
    
}
