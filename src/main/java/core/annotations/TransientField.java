package core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* <b><pre>
* Obs:</pre></b>
* Para não serialiar campos basta adicionar esta anotação
* ou usar o modifier transient
* */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TransientField {
}
