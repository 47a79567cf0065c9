package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ConstructorDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.FieldDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InitDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.MethodDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import io.embrace.android.gradle.swazzler.util.HashUtils;
import io.embrace.android.gradle.swazzler.util.JavassistUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.CtPrimitiveType;
import javassist.Modifier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Dynamically manipulates bytecode of specific classes in a compiled java class using the Javassist
 * bytecode manipulation library. The granular changes are configured via a swazzle manifest.
 */
@Deprecated
public final class Swazzler {

  /**
   * %s is the swazzled class's name. Each swazzled class adds this public method, so a swazzled
   * subclass overrides it and returns its own id.
   */
  static final String METHOD_DEF_GET_CLASS_ID =
      "public long $_getClassId(){ return %s.$_classId; }";

  /**
   * When the object's runtime id differs from this class's static id, the call came from another
   * swazzled class, for example through super. The wrapper then calls %s directly with all
   * arguments ($$) and skips its own body.
   */
  static final String RETURN_SWAZZLE_INJECT_CHECK =
      "{ if ($_getClassId() != $_classId) { return %s($$); } }";

  /**
   * This variant is used for void methods, so it has to return explicitly after forwarding the
   * call.
   */
  static final String NO_RETURN_SWAZZLE_INJECT_CHECK =
      "{ if ($_getClassId() != $_classId) { %s($$); return; } }";

  static final String PATTERN_GROUP_MACRO = "macro";

  /** Pattern used to parse the method body. */
  static final Pattern SWAZZLE_METHOD_BODY_PATTERN =
      Pattern.compile("\\$\\.(?<" + PATTERN_GROUP_MACRO + ">[A-Z]*)");

  /**
   * Class pool that contains all classes defined on the compile. It is used as effectively a
   * cache for faster loading of the classes being swazzled instead of reading them all from the
   * raw Java class files.
   */
  final ClassPool classPool;

  /**
   * Manifest file mapped configuration used to describe to the swazzler what needs to be
   * manipulated in the classes.
   */
  final SwazzleManifest manifest;

  /**
   * Mapping of fully qualified object names to class manipulation descriptions. This is a
   * convenience member for quick access to the class manipulation directives which have been
   * deserialized from the manifest data file.
   */
  final Map<String, ClassDirective> classDirectives;

  /**
   * Mapping of fully qualified interface names to class manipulation descriptions. This is a
   * convenience member for quick access to the interface manipulation directives which have been
   * deserialized from the manifest data file.
   */
  final Map<String, InterfaceDirective> interfaceDirectives;

  /**
   * This gets appended to the end of inserted backup methods, followed by a count of the methods
   * already swazzled under that name.
   */
  final String methodSuffix;

  //region Construction

  /**
   * Construct a swazzler instances for a given swazzle manifest.
   *
   * @param classPool Class pool that contains all classes defined in the artifact that are being
   *     swazzled.
   * @param manifest Manifest that describes how to swazzle classes within the artifact.
   */
  public Swazzler(ClassPool classPool, SwazzleManifest manifest) {
    Validate.notNull(classPool, "Class pool is null.");
    Validate.notNull(manifest, "Swazzle manifest is null.");

    this.classPool = classPool;
    this.manifest = manifest;
    this.classDirectives = manifest.getClasses();
    this.interfaceDirectives = manifest.getInterfaces();
    this.methodSuffix = manifest.getMethodSuffix();
  }

  //endregion

  //region Public Methods

  /**
   * Gets all class directives that lay in the hierarchy of the given class descriptor. Directives
   * are returned with the given class's directive first, followed by those of its super classes.
   *
   * @param inputClass The class to base the directive search on.
   * @return A list containing the directives that lay in the hierarchy of the given class
   *     descriptor, from the given class up to its super classes.
   */
  public List<ClassDirective> getClassDirectives(CtClass inputClass) throws Exception {
    if (inputClass == null) {
      throw new IllegalArgumentException("Input class is null.");
    }

    // A Stack iterates from the bottom, so the input class's directive comes first and its super
    // classes follow.
    Stack<ClassDirective> directives = new Stack<ClassDirective>();

    do {
      ClassDirective classDirective = this.classDirectives.get(inputClass.getName());
      if (classDirective != null) {
        directives.push(classDirective);
      }
      // The loop ends when Object's null superclass is reached. A superclass missing from the pool
      // makes Javassist throw NotFoundException.
      inputClass = inputClass.getSuperclass();
    } while (inputClass != null);

    return directives;
  }

  /**
   * Gets all interface directives that lay in the interface implementations of the given class
   * descriptor.
   *
   * @param inputClass The class to base the directive search on.
   * @return List of output interface directives.
   */
  public List<InterfaceDirective> getInterfaceDirectives(CtClass inputClass) throws Exception {
    if (inputClass == null) {
      throw new IllegalArgumentException("Input class is null.");
    }

    List<InterfaceDirective> interfaceDirectives = new ArrayList<>();

    // Only interfaces declared directly on this class are matched, not those of its super classes
    // or super-interfaces.
    for (CtClass interfaceClass : inputClass.getInterfaces()) {
      InterfaceDirective interfaceDirective =
          this.interfaceDirectives.get(interfaceClass.getName());
      if (interfaceDirective != null) {
        interfaceDirectives.add(interfaceDirective);
      }
    }

    return interfaceDirectives;
  }

  /**
   * Swazzles a class according to the manifest directions extracted upon construction.
   *
   * @param inputClass Class descriptor to swazzle.
   * @param classDirective Class directive describing how to swazzle the given class.
   */
  public void swazzleClass(CtClass inputClass, ObjectTypeDirective classDirective)
      throws Exception {
    if (inputClass == null) {
      throw new IllegalArgumentException("Input class is null.");
    }

    if (classDirective == null) {
      throw new IllegalArgumentException("Directive is null.");
    }

    // Swazzle away!
    InitDirective initDirective = classDirective.getInit();

    // Fields are added first because Javassist compiles inserted source right away, so code from
    // later directives can already refer to them.
    for (FieldDirective fieldDirective : classDirective.getFields().values()) {
      swazzleField(inputClass, fieldDirective);
    }
    if (initDirective != null) {
      swazzleInit(inputClass, initDirective);
    }

    for (ConstructorDirective constructorDirective : classDirective.getConstructors().values()) {
      swazzleConstructor(inputClass, constructorDirective);
    }

    for (MethodDirective methodDirective : classDirective.getMethods().values()) {
      swazzleMethod(inputClass, methodDirective);
    }
  }

  //endregion

  //region Internal Methods

  /* package */ void swazzleField(CtClass inputClass, FieldDirective fieldDirective)
      throws Exception {
    inputClass.addField(
        new CtField(
            classPool.get(fieldDirective.getType()), fieldDirective.getName(), inputClass));
  }

  /* package */ void swazzleInit(CtClass inputClass, InitDirective initDirective) throws Exception {
    String preSuper = initDirective.getPreSuper();
    String postSuper = initDirective.getPostSuper();
    String postBody = initDirective.getPostBody();
    // The init directive applies to every declared constructor. insertBefore puts code before the
    // super()/this() call, insertBeforeBody right after it, and insertAfter at the end.
    for (CtConstructor existingConstructor : inputClass.getConstructors()) {
      if (!StringUtils.isBlank(preSuper)) {
        existingConstructor.insertBefore(preSuper);
      }

      if (!StringUtils.isBlank(postSuper)) {
        existingConstructor.insertBeforeBody(postSuper);
      }

      if (!StringUtils.isBlank(postBody)) {
        existingConstructor.insertAfter(postBody);
      }
    }
  }

  /* package */ void swazzleConstructor(
      CtClass inputClass, ConstructorDirective constructorDirective) throws Exception {
    // The signature is a JVM descriptor. Javassist throws NotFoundException if no constructor
    // matches.
    CtConstructor existingConstructor = inputClass.getConstructor(constructorDirective.getSignature());

    String body = constructorDirective.getBody();

    // This runs before the insertions below, so they are made around the new body. A non-blank
    // body replaces the existing body with that of a constructor compiled from the directive source.
    if (!StringUtils.isBlank(body)) {
      CtConstructor newConstructor = CtNewConstructor.make(body, inputClass);
      existingConstructor.setBody(newConstructor, null);
    }

    String preSuper = constructorDirective.getPreSuper();
    String postSuper = constructorDirective.getPostSuper();
    String postBody = constructorDirective.getPostBody();

    if (!StringUtils.isBlank(preSuper)) {
      existingConstructor.insertBefore(preSuper);
    }

    if (!StringUtils.isBlank(postSuper)) {
      existingConstructor.insertBeforeBody(postSuper);
    }

    if (!StringUtils.isBlank(postBody)) {
      existingConstructor.insertAfter(postBody);
    }
  }

  /* package */ void swazzleMethod(CtClass inputClass, MethodDirective methodDirective)
      throws Exception {
    String parentName;
    CtMethod existingMethod =
        JavassistUtils.findDeclaredMethod(
            inputClass, methodDirective.getName(), methodDirective.getSignature());

    // Rename and privatize the method we are swazzling, but only if it is declared in this class.
    if (existingMethod != null) {
      // The original method is kept under a new, private name, so the wrapper added below replaces
      // it for callers and overriding.
      parentName = this.getNextSwazzledMethodName(inputClass, existingMethod.getName());
      existingMethod.setName(parentName);
      existingMethod.setModifiers(Modifier.setPrivate(existingMethod.getModifiers()));
    } else {
      // Substitute in the parent name where the method is being inherited.
      parentName = "super." + methodDirective.getName();
    }

    // Build the method body
    StringBuffer methodBodyBuffer = new StringBuffer();
    // For example, with suffix "_s" and no earlier copies, "$.METHOD($$)" becomes
    // "onCreate_s0($$)".
    Matcher bodyMatcher = SWAZZLE_METHOD_BODY_PATTERN.matcher(methodDirective.getBody());
    while (bodyMatcher.find()) {
      final String macro = bodyMatcher.group(PATTERN_GROUP_MACRO);
      if (macro == null) {
        throw new SwazzlerException(
            String.format(
                "Null macro is method swazzle directive definition {class=%s, method=%s}.",
                inputClass.getName(), methodDirective.getName()));
      } else {
        switch (macro) {
          case "METHOD":
            // quoteReplacement is required because the name may contain '$', which
            // appendReplacement would read as a group reference.
            bodyMatcher.appendReplacement(methodBodyBuffer, Matcher.quoteReplacement(parentName));
            break;
          default:
            throw new SwazzlerException(
                String.format(
                    "Unknown macro in method swazzle directive definition {macro=%s, class=%s, method=%s}.",
                    macro, inputClass.getName(), methodDirective.getName()));
        }
      }
    }
    bodyMatcher.appendTail(methodBodyBuffer);

    // Make the new method and inject the parent check.
    CtMethod polymorphicMethod = CtNewMethod.make(methodBodyBuffer.toString(), inputClass);
    // The check goes in front of the directive body, so it runs before the injected code. It
    // relies on the members added by onPreSwazzleClass.
    polymorphicMethod.insertBefore(
        getSwazzleInjectCheck(polymorphicMethod.getReturnType(), parentName));

    // Add the method back to the class.
    inputClass.addMethod(polymorphicMethod);
  }

  /**
   * Called before the class is swazzled, used to inject the $_classId property and
   * $_getClassId() method for use in the Swazzle Inject Check.
   *
   * @param inputClass The class that is going to be swazzled.
   */
  void onPreSwazzleClass(CtClass inputClass) throws Exception {
    // Each class gets a static long id set to the CRC32 of its name. onPreSwazzleClass must run
    // once per class, before any directive, because adding this field or method twice makes
    // Javassist throw.
    CtField classIdField = new CtField(classPool.get("long"), "$_classId", inputClass);
    classIdField.setModifiers(Modifier.STATIC);
    inputClass.addField(
        classIdField,
        CtField.Initializer.constant(HashUtils.generateCrc32Hash(inputClass.getName())));

    CtMethod classIdMethod =
        CtNewMethod.make(
            String.format(METHOD_DEF_GET_CLASS_ID, inputClass.getName()), inputClass);
    inputClass.addMethod(classIdMethod);
  }

  /**
   * Generates the Swazzle Inject Check statement which is injected at the start of the overridden
   * method to re-route to the swazzled method if the swazzling for this class is complete
   *
   * @param returnType The return type of the overridden Method.
   * @param parentName The name of the swazzled super method.
   * @return The inject check statement.
   */
  private String getSwazzleInjectCheck(CtClass returnType, String parentName) {
    // Only a void return type selects the variant that uses no return value.
    return String.format(
        returnType.equals(CtPrimitiveType.voidType)
            ? NO_RETURN_SWAZZLE_INJECT_CHECK
            : RETURN_SWAZZLE_INJECT_CHECK,
        parentName);
  }

  /**
   * Find the next method name for the swazzled method in the given class. This is typically some
   * suffix the swazzler appends to the end of a method name where that name was swazzled in this
   * class.
   *
   * @param inputClass Input class to find the next swazzled method name.
   * @param baseMethodName The base name of the method to append to.
   * @return The next swazzled method name.
   */
  private String getNextSwazzledMethodName(CtClass inputClass, String baseMethodName) {
    if (inputClass == null) {
      throw new IllegalArgumentException("Input class is null.");
    }

    if (StringUtils.isBlank(baseMethodName)) {
      throw new IllegalArgumentException("Input method Name is null or empty.");
    }

    // This counts the declared methods whose names already start with base plus suffix. If
    // "foo_s0" exists, the count is 1 and the next name is "foo_s1".
    final long methodCount =
        Arrays.stream(inputClass.getDeclaredMethods())
                .filter(method -> method.getName().startsWith(String.format("%s%s", baseMethodName, methodSuffix)))
                .count();

    return String.format("%s%s%d", baseMethodName, methodSuffix, methodCount);
  }
  //endregion
}
