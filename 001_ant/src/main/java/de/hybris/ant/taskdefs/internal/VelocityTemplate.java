/*
 * Renders one Velocity template file with a map of values. The path is checked once at
 * construction, and each fillWith call reads the file again and returns the rendered text.
 */
package de.hybris.ant.taskdefs.internal;

import de.hybris.bootstrap.config.BootstrapConfigException;
import de.hybris.bootstrap.util.VelocityHelper;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class VelocityTemplate {

  private final Path templatePath;

  public VelocityTemplate(Path templatePath) {
    // Validation runs before Velocity is set up, so a null or missing path fails with
    // IllegalArgumentException first.
    this.templatePath = validate(templatePath);
    VelocityHelper.init();
  }

  private Path validate(Path tplPath) {
    if (tplPath == null) {
      throw new IllegalArgumentException("templatePath can't be null");
    }
    if (!Files.exists(tplPath)) {
      throw new IllegalArgumentException(String.format("templatePath '%s' must exist", tplPath));
    }
    return tplPath;
  }

  public String fillWith(Map<String, Object> context) {
    VelocityContext velocityContext = new VelocityContext(context);
    StringWriter result = new StringWriter();
    try (Reader reader = new FileReader(templatePath.toFile());) {
      // The class name serves as the log tag for this evaluation.
      Velocity.evaluate(velocityContext, result, VelocityTemplate.class.getName(), reader);
    } catch (IOException e) {
      // A failure to read the template surfaces as a BootstrapConfigException.
      throw new BootstrapConfigException("Error during Velocity initialization", e);
    }
    return result.toString();
  }
}
