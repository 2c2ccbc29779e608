/*
 * Configures Spring Security for a stateless, token-authenticated REST API. The filter chain turns
 * off HTTP Basic, CSRF and server sessions, so each request must carry its own credentials; these
 * are handled by a JwtTokenFilter built from the injected JwtTokenProvider. Authorization rules
 * map URL patterns to open access, loopback-only access or the ADMIN and USER roles. A
 * TrailingSlashRedirectFilter is also added to the chain. A separate bean supplies the CORS policy
 * that cors(withDefaults()) picks up, and the AuthenticationManager bean exposes Spring's
 * configured manager for injection.
 */
package com.misario.pki.certman.security;

import com.misario.pki.certman.security.auth.JwtTokenFilter;
import com.misario.pki.certman.security.auth.JwtTokenProvider;

import java.util.Arrays;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.session.DisableEncodeUrlFilter;
import org.springframework.security.web.util.matcher.IpAddressMatcher;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@Configuration
@EnableWebSecurity
public class SecurityConfig {

    private static final String[] SWAGGER_WHITELIST = {
            // -- swagger ui
            "/v2/api-docs",
            "/v2/api-docs/**",
            "/v3/api-docs",
            "/v3/api-docs/**",
            "/swagger-resources",
            "/swagger-resources/**",
            "/configuration/ui",
            "/configuration/security",
            "/swagger-ui.html",
            "/swagger-ui/**",
            "/webjars/**",
            "/certdog/api/v2/api-docs",
            "/certdog/api/v2/api-docs/**",
            "/certdog/api/v3/api-docs",
            "/certdog/api/v3/api-docs/**",
            "/certdog/api/swagger-resources",
            "/certdog/api/swagger-resources/**",
            "/certdog/api/configuration/ui",
            "/certdog/api/configuration/security",
            "/certdog/api/swagger-ui.html",
            "/certdog/api/swagger-ui/**",
            "/certdog/api/webjars/**"
    };

    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration authenticationConfig) throws Exception {
        return authenticationConfig.getAuthenticationManager();
    }

    @Bean
    protected SecurityFilterChain filterChain(HttpSecurity http, JwtTokenProvider jwtTokenProvider) throws Exception {

        // Actuator access depends on the request's client address, which is checked against both
        // loopback forms because a local client may connect over either IPv6 or IPv4.
        IpAddressMatcher localHostIPv6 = new IpAddressMatcher("0:0:0:0:0:0:0:1");
        IpAddressMatcher localHostIPv4 = new IpAddressMatcher("127.0.0.1");

        http
                .cors(Customizer.withDefaults())
                .httpBasic(AbstractHttpConfigurer::disable)
                .csrf(AbstractHttpConfigurer::disable)
                .sessionManagement(session -> session
                                .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                        )
                .authorizeHttpRequests((auth) -> auth
                                .requestMatchers("/monitor/**").permitAll()
                                // Actuator endpoints are only reachable from the local host
                                .requestMatchers("/actuator/**").access((authentication, context) -> {
                                            // The decision looks only at the remote address and
                                            // ignores the authentication argument, so a loopback
                                            // caller passes without a token.
                                            return new AuthorizationDecision(localHostIPv6.matches(context.getRequest()) || localHostIPv4.matches(context.getRequest()));
                                        }
                                )
                                .requestMatchers("/login").permitAll()
                                .requestMatchers("/error").permitAll()
                                .requestMatchers("/changepassword").permitAll()
                                .requestMatchers("/version").permitAll()
                                .requestMatchers(SWAGGER_WHITELIST).permitAll()

                                // All these endpoints need to be protected
                                .requestMatchers(HttpMethod.GET, "/admin/ca").hasAnyRole("ADMIN", "USER")
                                .requestMatchers(HttpMethod.GET, "/admin/ca/chainbyid/**").hasAnyRole("ADMIN", "USER")
                                .requestMatchers(HttpMethod.GET, "/admin/ca/chainbyname/**").hasAnyRole("ADMIN", "USER")
                                .requestMatchers(HttpMethod.GET, "/admin/generators").hasAnyRole("ADMIN", "USER")
                                .requestMatchers("/admin/**").hasRole("ADMIN")
                                .requestMatchers("/certs/**").hasAnyRole("ADMIN", "USER")
                                .requestMatchers("/utils/**").hasAnyRole("ADMIN", "USER")
                                .requestMatchers("/currentuser/**").hasAnyRole("ADMIN", "USER")
                                .requestMatchers("/logouthere").hasAnyRole("ADMIN", "USER")
                                .requestMatchers("/logouteverywhere").hasAnyRole("ADMIN", "USER")
                                .anyRequest().authenticated()
                )
                .addFilterBefore(new TrailingSlashRedirectFilter(), DisableEncodeUrlFilter.class)
                .addFilterBefore(new JwtTokenFilter(jwtTokenProvider), UsernamePasswordAuthenticationFilter.class);
        // The redirect filter sits ahead of DisableEncodeUrlFilter, near the start of the chain.
        // The JWT filter sits ahead of UsernamePasswordAuthenticationFilter, so tokens are
        // processed before form-style authentication would run.
        return http.build();
    }

    @Bean
    CorsConfigurationSource corsConfigurationSource() {
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        CorsConfiguration corsConfiguration = new CorsConfiguration();
        // The wildcard origin added through addAllowedOrigin is accepted by Spring only while
        // credentials are not allowed; enabling allowCredentials would require listing specific
        // origins or origin patterns instead.
        corsConfiguration.addAllowedOrigin("*");
        corsConfiguration.setAllowedMethods(Arrays.asList(
                HttpMethod.GET.name(),
                HttpMethod.HEAD.name(),
                HttpMethod.POST.name(),
                HttpMethod.PUT.name(),
                HttpMethod.PATCH.name(),
                HttpMethod.DELETE.name()));
        // Browsers may cache preflight results for 1800 seconds, which is 30 minutes.
        corsConfiguration.setMaxAge(1800L);
        corsConfiguration.addAllowedHeader("*");
        source.registerCorsConfiguration("/**", corsConfiguration);
        return source;
    }



}
