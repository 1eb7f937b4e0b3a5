/*
 * Immutable view of an SQS client's settings. On top of what its AWS superclass takes from the
 * builder, it keeps the SQS auth scheme provider and the checksum validation flag. Instances start
 * from builder(), which returns an SqsServiceClientConfigurationBuilder, and the constructor reads
 * both SQS values from that builder once.
 */
package software.amazon.awssdk.services.sqs;

import java.net.URI;
import java.util.Map;

import software.amazon.awssdk.annotations.SdkPublicApi;
import software.amazon.awssdk.awscore.AwsServiceClientConfiguration;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.endpoints.EndpointProvider;
import software.amazon.awssdk.http.auth.spi.scheme.AuthScheme;
import software.amazon.awssdk.identity.spi.AwsCredentialsIdentity;
import software.amazon.awssdk.identity.spi.IdentityProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.auth.scheme.SqsAuthSchemeProvider;
import software.amazon.awssdk.services.sqs.internal.SqsServiceClientConfigurationBuilder;

@SdkPublicApi
public final class SqsServiceClientConfiguration extends AwsServiceClientConfiguration {
  private final SqsAuthSchemeProvider authSchemeProvider;

  /**
   * Boxed, so null is a possible value alongside true and false.
   */
  private final Boolean checksumValidationEnabled;

  /**
   * Both SQS values are copied into final fields here, so later setter calls on the builder do not
   * reach this object.
   */
  public SqsServiceClientConfiguration(SqsServiceClientConfiguration.Builder builder) {
    super(builder);
    this.authSchemeProvider = builder.authSchemeProvider();
    this.checksumValidationEnabled = builder.checksumValidationEnabled();
  }

  public static SqsServiceClientConfiguration.Builder builder() {
    return new SqsServiceClientConfigurationBuilder();
  }

  public SqsAuthSchemeProvider authSchemeProvider() {
    return this.authSchemeProvider;
  }

  public Boolean checksumValidationEnabled() {
    return this.checksumValidationEnabled;
  }

  /**
   * Redeclares each inherited setter with this Builder as its return type, so a chain that starts
   * with a shared setting can still reach the SQS-only setters further down.
   */
  public interface Builder extends AwsServiceClientConfiguration.Builder {
    @Override
    SqsServiceClientConfiguration.Builder overrideConfiguration(
        ClientOverrideConfiguration overrideConfiguration);

    @Override
    ClientOverrideConfiguration overrideConfiguration();

    @Override
    SqsServiceClientConfiguration.Builder endpointOverride(URI endpointOverride);

    @Override
    URI endpointOverride();

    @Override
    SqsServiceClientConfiguration.Builder endpointProvider(
        EndpointProvider endpointProvider);

    @Override
    EndpointProvider endpointProvider();

    @Override
    SqsServiceClientConfiguration.Builder region(Region region);

    @Override
    Region region();

    @Override
    SqsServiceClientConfiguration.Builder credentialsProvider(
        IdentityProvider<? extends AwsCredentialsIdentity> credentialsProvider);

    @Override
    IdentityProvider<? extends AwsCredentialsIdentity> credentialsProvider();

    @Override
    SqsServiceClientConfiguration.Builder putAuthScheme(AuthScheme<?> authScheme);

    @Override
    Map<String, AuthScheme<?>> authSchemes();

    /**
     * SQS-only settings with no counterpart in the AWS base builder. The constructor above reads
     * them through the matching getters.
     */
    SqsServiceClientConfiguration.Builder authSchemeProvider(
        SqsAuthSchemeProvider authSchemeProvider);

    SqsAuthSchemeProvider authSchemeProvider();

    SqsServiceClientConfiguration.Builder checksumValidationEnabled(
        Boolean checksumValidationEnabled);

    Boolean checksumValidationEnabled();

    /**
     * Narrowed so build yields the SQS configuration type rather than the base type.
     */
    @Override
    SqsServiceClientConfiguration build();
  }
}
