/*
 * Builds the asynchronous SQS client. endpointProvider records the provider in the inherited
 * clientConfiguration, and buildClient validates the base class's async configuration and wraps it
 * in a DefaultSqsAsyncClient.
 */
package software.amazon.awssdk.services.sqs;

import software.amazon.awssdk.annotations.SdkInternalApi;
import software.amazon.awssdk.core.client.config.SdkClientConfiguration;
import software.amazon.awssdk.core.client.config.SdkClientOption;
import software.amazon.awssdk.services.sqs.endpoints.SqsEndpointProvider;

@SdkInternalApi
final class DefaultSqsAsyncClientBuilder
    extends
    DefaultSqsBaseClientBuilder<SqsAsyncClientBuilder, SqsAsyncClient>
    implements SqsAsyncClientBuilder {
  /**
   * Narrows the return type to this builder so chained calls keep it.
   */
  @Override
  public DefaultSqsAsyncClientBuilder endpointProvider(SqsEndpointProvider endpointProvider) {
    clientConfiguration.option(SdkClientOption.ENDPOINT_PROVIDER, endpointProvider);
    return this;
  }

  @Override
  protected final SqsAsyncClient buildClient() {
    SdkClientConfiguration clientConfiguration = super.asyncClientConfiguration();
    validateClientOptions(clientConfiguration);
    SqsAsyncClient client = new DefaultSqsAsyncClient(clientConfiguration);
    return client;
  }
}
